/*
 * Declares a public clone that returns the implementing type T.
 */
package info.obneto.lib;

public interface ICloneable<T> {
	public T clone();
}
