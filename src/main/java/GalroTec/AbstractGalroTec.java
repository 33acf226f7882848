/*
 * Base for port descriptors; subclasses return one of these kind constants from type().
 */
package GalroTec;

public abstract class AbstractGalroTec {
    static final int TYPE_SERIAL = 0;

    static final int TYPE_USB = 1;

    public abstract int type();
}
