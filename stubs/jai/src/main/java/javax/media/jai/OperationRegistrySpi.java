/*
 * Stand-in for javax.media.jai.OperationRegistrySpi of Java Advanced Imaging (not served by any
 * registry): a provider that registers its operations in an OperationRegistry.
 */
package javax.media.jai;

public interface OperationRegistrySpi {

    void updateRegistry(OperationRegistry registry);
}
