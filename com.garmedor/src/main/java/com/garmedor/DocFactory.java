package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.eclipse.util.FactoryFinder;
import com.norvabex.eclipse.util.FactoryInfo;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.util.ArrayUtil;

import java.util.Map;

public abstract class DocFactory implements IDocFactory {
  
  /**
   * Ensures that the textDocFactory is the first factory in the given array,
   * if present.
   *
   * @param factories array of factories to sort
   */
  public static void ensureTextFactoryFirst(IDocFactory[] factories) {
    // Acts only when the text factory's id is present, and stops after the first match.
    for (IDocFactory factory : factories) {
      if (!factory.id().equals("com.garmedor.text.textDocFactory")) {
        continue;
      }
      IDocFactory textFactory =
          getFactory("com.garmedor.text.textDocFactory");
      int textFactoryIx = ArrayUtil.indexOf(factories, textFactory);
      // Index 0 is already first; a negative index leaves the array unchanged.
      if (textFactoryIx > 0) {
        // Swaps rather than shifts, so the old first factory takes the text factory's slot: [A, B,
        // T] becomes [T, B, A].
        IDocFactory swapper = factories[0];
        factories[0] = factories[textFactoryIx];
        factories[textFactoryIx] = swapper;
      }
      break;
    }
  }
  
  /**
   * Find all factories for given content type, with the text factory first
   * if present.
   *
   * @param cType content type
   * @return array of found factories, or the fallback factory of the content
   *         type if none is registered and the fallback exists
   */
  public static IDocFactory[] getFactories(ContentType cType) {
    FactoryInfo[] facInfos = FactoryFinder.getFactories(
        "com.garmedor.docFactories", cType);
    int infoCount = facInfos.length;
    IDocFactory[] factories = new IDocFactory[infoCount];
    for (int facInfoIx = 0; facInfoIx < infoCount; facInfoIx++) {
      factories[facInfoIx] = (IDocFactory)facInfos[facInfoIx].getFactory();
    }
    // With no fallback either, the empty array is returned.
    if (factories.length == 0) {
      // No factory registered: fall back to the factory of the content
      // type's doc type, if it exists.
      IDocFactory fallback =
          getFactory(fallbackFactoryId(cType));
      if (fallback != null) {
        return new IDocFactory[] {fallback};
      }
    }
    ensureTextFactoryFirst(factories);
    return factories;
  }
  
  // Factory id of the content type's doc type, the text factory's if it has none
  static String fallbackFactoryId(ContentType cType) {
    String factoryId =
        DocType.fromString(cType.docTypeKey()).factoryId();
    return factoryId != null
        ? factoryId
        : "com.garmedor.text.textDocFactory";
  }
  
  /**
   * Find all factories for given uri infos and resources and the specified
   * follow links mode, with the text factory first if present.
   *
   * @param uriInfos map of role to file and location info
   * @param docs resources to check
   * @param followLinks the specified links following mode
   * @param fallbackType file type deciding between the folder and the text
   *        factory if none is found and the content type is unknown
   * @return array of found factories, or a single fallback factory
   */
  public static IDocFactory[] getFactories(Map <Role, UriInfo> uriInfos,
      IResource[] docs, boolean followLinks, FileType fallbackType) {
    Object[] factoryObjects = FactoryFinder.getFactories(
        "com.garmedor.docFactories", uriInfos, docs, followLinks);
    IDocFactory[] factories = new IDocFactory[factoryObjects.length];
    // arraycopy checks each element's type; one that isn't an IDocFactory throws
    // ArrayStoreException.
    System.arraycopy(
        factoryObjects, 0, factories, 0, factoryObjects.length);
    if (factories.length == 0) {
      ContentType cType = UriInfoUtil.guessContentType(uriInfos);
      DocType docType; 
      // For an unknown content type, the caller's fallbackType picks the folder factory for FOLDER
      // and the text factory for anything else.
      if (!cType.isUnknown()) {
        docType = DocType.fromJson(cType.docTypeKey());
      } else {
        docType = fallbackType == FileType.FOLDER
            ? DocType.FOLDER
            : DocType.TEXT;
      }
      // Only this branch skips the text-first ordering; the result has exactly one element.
      factories = new IDocFactory[] {
          getFactory(docType.factoryId())};
    } else {
      ensureTextFactoryFirst(factories);
    }
    return factories;
  }
    
  /**
   * Find a factory with a given id.
   *
   * @param factoryId identifier of the factory
   * @return found factory
   */
  public static IDocFactory getFactory(String factoryId) {
    return (IDocFactory)FactoryFinder.getFactory(
        "com.garmedor.docFactories", factoryId);
  }
  
  /**
   * Create a diff document from the builder.
   *
   * @param mb builder of the diff document
   * 
   * @return new diff document
   */
  @Override
  public IDeltaDoc createDiffDoc(DeltaDoc.Builder mb) {
    return mb.build();
  }
  
  @Override
  public IDeltaModel createDiffModel(IDeltaDoc dDoc) {
    // By default no model is built for the diff document.
    return null;
  }
  
  /**
   * Two DocFactories are equal iff they're of the same class.
   */
  @Override
  public boolean equals(Object other) {
      // State is ignored: any two instances of one class are equal, and a subclass instance never
      // equals its parent's.
      if (other == null || !getClass().equals(other.getClass())) {
          return false;
      }
      return true;
  }

  /**
   * hashCode is consistent with equals: the hash of the class.
   */
  @Override
  public int hashCode() {
      // Hashing the class keeps equal factories at equal hashes.
      return getClass().hashCode();
  }

}
