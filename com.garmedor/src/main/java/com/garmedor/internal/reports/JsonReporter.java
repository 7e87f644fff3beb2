/*
 * Writes a snapshot of compared resources as one JSON object through a Gson JsonWriter.
 * reportStart opens the root object and writes a version field, reportModel adds a snapshot object
 * with a roles array followed by what HierarchyReporter writes, and reportEnd closes the root.
 * Each node becomes an "nd" object with one "el" object for each role that holds a resource.
 * Summaries produce no output.
 */
package com.garmedor.internal.reports;

import com.garmedor.NullStructElement;
import com.garmedor.ProductVersion;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IElement;
import com.garmedor.internal.TagReportConfig;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.ui.IDeltaSummary;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.interfaces.IPrincipal;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Set;

/**
 * A snapshot reporter that produces a JSON report.
 */
public class JsonReporter extends HierarchyReporter {

  /**
   * Created in reportStart; every other hook writes through it.
   */
  protected JsonWriter jw;
  protected JsonReader jr;

  /**
   * Constructs a JSON snapshot reporter.
   *
   * @param config
   *          the report configuration
   * @param dModels
   *          the models to report
   * @param fileName
   *          the name of the report file
   */
  public JsonReporter(TagReportConfig config,
      List<IDeltaModel> dModels, String fileName) {
    super(config, dModels, fileName);
  }

  /**
   * The delta document must implement IJsonState, otherwise the cast throws ClassCastException; it
   * writes its own JSON at the writer's current position.
   */
  @Override
  protected void reportConfig(IDeltaModel model) throws Exception {

    IDeltaDoc doc = model.deltaDoc();

    ((IJsonState) doc).toJson(jw);
  }

  /**
   * Writes nothing for a role with no resource. The name is recomputed from the resource, with the
   * path included only at level 0. Owner and group ids are written only when both principals
   * exist, and the group id is cast or converted like the owner id.
   */
  @Override
  protected void reportElement(Role role, IDiffNode node, String name,
      String diffsInfo, int level) throws IOException {

    IResource resource = (IResource) node.getElement(role);

    if (resource == null) {
      return;
    }

    jw.name("el");
    jw.beginObject();

    jw.name("rl").value(role.toInt());

    boolean incPath = level == 0;
    jw.name("nm").value(formatName(resource, incPath));
    jw.name("at").value(resource.attributes());
    jw.name("sz").value(resource.getSize());
    jw.name("lm").value(resource.getLastModifiedTime());

    IPrincipal owner = resource.getOwner();
    IPrincipal group = resource.getGroup();

    if (owner != null &&
        group != null) {

      Object uid = owner.getId();
      Object gid = group.getId();

      if (uid instanceof Integer) {
        jw.name("ou").value(((Integer) uid).intValue());
        jw.name("og").value(((Integer) gid).intValue());
      }
      else if (uid instanceof String) {
        jw.name("ou").value(uid.toString());
        jw.name("og").value(gid.toString());
      }
      else {
        assert false;
      }

      jw.name("dt").value(resource.createdTime());
      jw.name("lo").value(resource.lastOpenedTime());
    }
    jw.endObject();
  }

  /**
   * Walks the configured roles in iteration order, checking for cancellation before each one. The
   * path is included only for a node without a parent.
   */
  @Override
  protected void reportNode(IDiffNode node, int level)
      throws Exception {

    String name;
    boolean incPath = node.getParent() == null;

    Set<Role> roles = config.roles();

    for (Role role : roles) {

      if (config.monitor.isCanceled()) {
        break;
      }
      IElement element = node.getElement(role);

      if (element == null ||
          element instanceof NullStructElement) {
        name = "";
      }
      else {
        name = formatName(element, incPath);
      }
      reportElement(role, node, name, "", level);
    }
  }

  @Override
  protected void reportModel(IDeltaModel model) throws Exception {

    // Opened here and closed after the superclass output, so every node object ends up inside
    // "snapshot".
    jw.name("snapshot");
    jw.beginObject();

    jw.name("roles");
    jw.beginArray();

    for (Role role : config.roles()) {
      jw.value(role.toString());
    }

    jw.endArray();

    super.reportModel(model);

    jw.endObject();
  }

  /**
   * Closes the root object opened in reportStart.
   */
  @Override
  protected void reportEnd() throws Exception {
    jw.endObject();
  }

  @Override
  protected void reportStart(Writer w) throws Exception {

    jw = new JsonWriter(w);
    jw.beginObject();
    jw.name("ver").value(ProductVersion.diagnosticVersion());
  }

  /**
   * Each call must be paired with reportNodeEnd, or the JSON nesting is left unbalanced.
   */
  @Override
  protected void reportNodeBegin() throws IOException {
    jw.name("nd");
    jw.beginObject();
  }

  @Override
  protected void reportNodeEnd() throws IOException {
    jw.endObject();
  }

  @Override
  protected void reportSummary(IDeltaSummary summary) throws Exception {}
}
