package unnamed;

import java.util.ArrayList;

/** A list filled in place, then handed on as built. */
public final class ListBuffer extends ArrayList {
}
