/*
 * Has one abstract method, so a lambda or method reference can implement it.
 */
package unnamed;

/** A function of one argument: a mapping, or a predicate answering a Boolean. */
public interface UnaryFunction {
    Object invoke(Object obj);
}
