/*
 * Stand-in for javax.media.jai.ParameterBlockJAI of Java Advanced Imaging (not served by any
 * registry): a ParameterBlock whose parameters are set and read by name (names without case).
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ParameterBlockJAI extends ParameterBlock {

    private static final long serialVersionUID = 1L;

    private final String operationName;
    private final Map<String, Object> named = new LinkedHashMap<>();

    public ParameterBlockJAI(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationName() {
        return operationName;
    }

    public ParameterBlockJAI setParameter(String paramName, Object value) {
        named.put(paramName.toLowerCase(Locale.ROOT), value);
        return this;
    }

    /** The parameter's value, or null when it is not set. */
    public Object getObjectParameter(String paramName) {
        return named.get(paramName.toLowerCase(Locale.ROOT));
    }
}
