/*
 * What the screen's player is doing, as one immutable value for the view model's state flow.
 * copy keeps each component whose bit is set in mask and takes the given value for the others.
 */
package unnamed;

import java.util.Objects;

/**
 * Nine components, compared by value so that equal states can be recognised as the same.
 */
public final class PlayerState {
    public final boolean online;
    public final boolean playerActive;
    public final String state;
    public final String itemId;
    public final String type;
    public final int count;
    public final Object detail;
    public final boolean flag;
    public final int code;

    public PlayerState(boolean online, boolean playerActive, String state, String itemId, String type,
                       int count, Object detail, boolean flag, int code) {
        this.online = online;
        this.playerActive = playerActive;
        this.state = state;
        this.itemId = itemId;
        this.type = type;
        this.count = count;
        this.detail = detail;
        this.flag = flag;
        this.code = code;
    }

    /**
     * A set bit keeps s's component and a clear bit takes the argument; the bits run 1, 2, 4 … 256
     * in constructor order. Example: mask 507 (511 minus 4) keeps everything but state, so only
     * the passed state string replaces s.state.
     */
    public static PlayerState copy(PlayerState s, boolean online, boolean playerActive, String state,
                                   String itemId, String type, int count, Object detail, boolean flag,
                                   int code, int mask) {
        return new PlayerState(
                (mask & 1) != 0 ? s.online : online,
                (mask & 2) != 0 ? s.playerActive : playerActive,
                (mask & 4) != 0 ? s.state : state,
                (mask & 8) != 0 ? s.itemId : itemId,
                (mask & 16) != 0 ? s.type : type,
                (mask & 32) != 0 ? s.count : count,
                (mask & 64) != 0 ? s.detail : detail,
                (mask & 128) != 0 ? s.flag : flag,
                (mask & 256) != 0 ? s.code : code);
    }

    /**
     * All nine components are compared, with Objects.equals for the nullable references. A
     * MutableStateFlow therefore drops a new value equal to the current one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlayerState)) return false;
        PlayerState p = (PlayerState) o;
        return online == p.online && playerActive == p.playerActive && Objects.equals(state, p.state)
                && Objects.equals(itemId, p.itemId) && Objects.equals(type, p.type) && count == p.count
                && Objects.equals(detail, p.detail) && flag == p.flag && code == p.code;
    }

    @Override
    public int hashCode() {
        // Hashes the same nine components that equals compares, so equal states hash alike.
        return Objects.hash(online, playerActive, state, itemId, type, count, detail, flag, code);
    }
}
