/*
 * Runs JavaScript through GraalVM polyglot, building a new Context on each evaluateImpl call,
 * binding the script App object as the global App, evaluating, and then closing the context. The
 * constructor accepts only the JavaScript MIME type and maps it to the language id "js".
 */
package com.garmedor;

import com.norvabex.io.StreamUtil;

import java.util.List;
import java.util.Objects;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;

/**
 * <strong>A Polyglot/GraalVM JavaScript script engine.</strong>
 *
 */
final class ScriptRunnerGraalVM extends BaseScriptRunner {

  private static final boolean NASHORN_COMPAT = false;
  private final String languageId;

  ScriptRunnerGraalVM(String mimeType) {
    super(mimeType);
    // Any other MIME type throws IllegalArgumentException after the base constructor has already
    // run.
    switch (mimeType) {
      case "application/javascript":
        languageId = "js";
        break;
      default:
        throw new IllegalArgumentException("Unsupported language: " + mimeType);
    }
  }

  @Override
  protected void evaluateImpl(String script) {

    // Construct the polyglot Context.
    Context.Builder builder = Context.newBuilder(languageId).allowHostClassLookup(name -> {
      // Every host class name passes this lookup, so a script can load any Java class by name.
      return true;
    });

    // Keep Java Lists as host objects when they are converted to Object.
    HostAccess.Builder ab = HostAccess.newBuilder(HostAccess.ALL);
    // The identity converter turns a non-null List targeted at Object into the List itself, and
    // HIGHEST precedence makes this mapping apply before the others.
    ab.targetTypeMapping(List.class, Object.class, Objects::nonNull, (v) -> v,
        HostAccess.TargetMappingPrecedence.HIGHEST);
    builder.allowHostAccess(ab.build());

    // Attempt to evaluate the script.
    Context context = builder.build();
    try {
      com.garmedor.script.App scriptApp = com.garmedor.internal.script.App.instance();
      // Bound before eval so the script can refer to App at top level.
      context.getBindings(languageId).putMember("App", scriptApp);
      context.eval(languageId, script);
    } finally {
      // Runs in finally, so the context is closed even when eval throws.
      StreamUtil.closeSilently(context);
    }
  }
}
