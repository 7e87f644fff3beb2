/*
 * Copies a JSON state file without its top-level "paths" member, writing it pretty-printed in
 * UTF-8 under the same file name into dir, and returns the copy. Gson's runtime parse errors are
 * rethrown as IOException, and a root that is not a JSON object is copied unchanged. A file of
 * that name already in dir is replaced.
 */
package com.garmedor.ui.dialogs;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class FeedbackStateFile {

  private FeedbackStateFile() {
    // prevent instantiation
  }

  static File copyWithoutTrustedPaths( File stateFile, Path dir ) throws IOException {
    JsonElement root;
    try(
        Reader in = Files.newBufferedReader( stateFile.toPath(), StandardCharsets.UTF_8 ) )
    {
      root = JsonParser.parseReader( in );
    } catch( RuntimeException parseError ) {
      throw new IOException( "Unreadable state file " + stateFile, parseError );
    }
    // the copy leaves out the "paths" entry
    if( root.isJsonObject() ) {
      root.getAsJsonObject().remove( "paths" );
    }
    Path copy = dir.resolve( stateFile.getName() );
    try( Writer out = Files.newBufferedWriter( copy, StandardCharsets.UTF_8 ) ) {
      // HTML escaping is turned off so that characters such as < and & stay literal in the copy.
      new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson( root, out );
    }
    return copy.toFile();
  }

}
