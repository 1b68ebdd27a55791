/*
 * Checks two small pieces. MutablePropertyReference must hand back the getter of the reference
 * that computeReflected produces, through both getGetter and getPropertyGetter.
 * SupportActionModeWrapper.collectValues must list the values of its second map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;

public class LibraryCopiesTest {
    @Test
    public void propertyReferenceHandsOnTheReflectedGetter() {
        PropertyOneGetter getter = new PropertyOneGetter() {
        };
        MutablePropertyReference reflected = new MutablePropertyReference(null, Object.class, "p", "getP()", 0) {
            public Object get(Object receiver) {
                return null;
            }

            @Override
            public PropertyOneGetter getGetter() {
                return getter;
            }
        };
        MutablePropertyReference reference = new MutablePropertyReference(null, Object.class, "p", "getP()", 0) {
            public Object get(Object receiver) {
                return null;
            }

            @Override
            public ReflectedCallable computeReflected() {
                return reflected;
            }
        };
        assertSame(getter, reference.getGetter());
        assertSame(getter, reference.getPropertyGetter());
    }

    @Test
    public void collectValuesReturnsTheMapsValues() {
        SupportActionModeWrapper holder = new SupportActionModeWrapper();
        ((HashMap) holder.second).put("k", "v");
        assertEquals(Collections.singletonList("v"), holder.collectValues());
    }
}
