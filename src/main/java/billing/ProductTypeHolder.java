/*
 * An empty final class with no fields, constructors or methods.
 */
package billing;

final public class ProductTypeHolder {}
