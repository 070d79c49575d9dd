// Stand-in for the JPush SDK's JPushMessage (cn.jiguang JPush, not served here): the result of one tag or
// alias call, matched to the call by its sequence.
package cn.jpush.android.api;

import java.io.Serializable;
import java.util.Set;

public class JPushMessage implements Serializable {

    private final int sequence;
    Set<String> tags;
    private final String alias;
    int errorCode;

    JPushMessage(int sequence, Set<String> tags, String alias) {
        this.sequence = sequence;
        this.tags = tags;
        this.alias = alias;
    }

    public int getSequence() {
        return sequence;
    }

    public Set<String> getTags() {
        return tags;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * 0 on success
     */
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "JPushMessage{alias='" + alias + "', tags=" + tags + ", errorCode=" + errorCode + ", sequence=" + sequence + "}";
    }
}
