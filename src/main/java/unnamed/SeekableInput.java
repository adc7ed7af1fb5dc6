/*
 * Contract for an input that can be read from an ExtractorInput, can return a SeekMap and can
 * jump to a position.
 */
package unnamed;

import androidx.media3.common.ParserException;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.SeekMap;
import java.io.EOFException;

public interface SeekableInput {
    SeekMap getSeekMap();

    long readFromInput(ExtractorInput input) throws EOFException, ParserException;

    void seekTo(long position);
}
