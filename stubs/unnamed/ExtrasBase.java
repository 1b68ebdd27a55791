// Stands in for lifecycle's CreationExtras, given to the shrunk SupportActionModeWrapper.
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExtrasBase {
    public final Map<ExtrasKey, Object> map = new LinkedHashMap<>();
}
