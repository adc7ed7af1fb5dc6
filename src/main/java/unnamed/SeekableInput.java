/*
 * Contract for an input that can be read from a MediaInput, can return a SeekIndex and can jump to
 * a position.
 */
package unnamed;

import java.io.EOFException;

public interface SeekableInput {
    SeekIndex getSeekMap();

    long readFromInput(MediaInput input) throws EOFException, InputParseException;

    void seekTo(long position);
}
