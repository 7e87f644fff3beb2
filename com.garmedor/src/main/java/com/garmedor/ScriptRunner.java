package com.garmedor;

import com.garmedor.ui.UiUtil;
import com.garmedor.ui.actions.ShowConsoleAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one javax.script engine for a single mime type, created on first use and reused after
 * that.
 */
public class ScriptRunner {

   /**
    * A mime type for Groovy scripts.
    */
   public static final String GROOVY = "application/x-groovy";
   
   /**
    * A mime type for JavaScript scripts.
    */
   public static final String JS = "application/javascript";

   private static final Logger LOG = LoggerFactory
         .getLogger(ScriptRunner.class);
   
   /**
    * Whether a fresh engine is created on every use.
    */
   private static final boolean RECREATE_ENGINE = false;
   
   private ScriptEngine engine;
   private final String mimeType;
   
   public ScriptRunner(String mimeType) {
      if(mimeType == null) throw new NullPointerException("mimeType");
      this.mimeType = mimeType;
   }
   
   /**
    * The engine must implement Invocable, because the invoke and interface methods cast to it. The
    * application object is bound as the global "App" each time an engine is created.
    */
   private synchronized ScriptEngine engine() {
      if(engine == null || RECREATE_ENGINE) {
         final ScriptEngineManager mgr = new ScriptEngineManager();
         engine =  mgr.getEngineByMimeType(mimeType);
         if(engine == null)
           throw new IllegalArgumentException("Cannot find engine: " + mimeType);
         if(!(engine instanceof Invocable)) {
           engine = null;
           throw new IllegalArgumentException(mimeType + " dos not support javax.script.Invocable");
         }
         // bind the application to the engine.
         final com.garmedor.internal.script.App app =
               com.garmedor.internal.script.App.instance();
         engine.put("App", app);
      }
      return engine;
   }
   
   /**
    * Runs on the calling thread and clears the console first. The file is read as UTF-8. Script
    * errors are shown in an error dialog, not thrown, and the stream is always closed.
    */
   final public void evaluate(File file) throws FileNotFoundException, ScriptException {
      if(file == null) throw new NullPointerException("file");
      ShowConsoleAction.console().clearConsole();
      // just run the specified script.
      final FileInputStream fis = new FileInputStream(file);
      try {
         InputStreamReader isr;
         try {
            isr = new InputStreamReader(fis, "UTF-8");
         } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
         }
         engine().eval(isr);
      } catch(Throwable t) {
         UiUtil.showError(t.getMessage());
      } finally {
         try {
            fis.close();
         } catch (IOException e) {
            // ignore. Nothing to do about it.
         }
      }
   }
   
   /**
    * Runs on a new background thread and returns at once, so callers cannot see the result or any
    * errors, which only go to the log. The full stack trace is logged only when info logging is
    * on.
    */
   final public void evaluate(final String script) throws ScriptException {
      ShowConsoleAction.console().clearConsole();
      
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            if(LOG.isDebugEnabled()){LOG.debug("-> Run script:\n" +  script);}
            engine().eval(script);
            if(LOG.isDebugEnabled()){LOG.debug("<- Run script:\n" +  script);}
          }  catch(Throwable t) {
            if(t instanceof ScriptException) {
              if(LOG.isInfoEnabled()) {
                LOG.error("Script error:", t);
              } else {
                LOG.error("Script error: " + t.getMessage());
              }
            } else {
              LOG.error("Internal error on script run:", t);
            }
          }
        }
      }).start();
    }
   
   /**
    * Throws ClassNotFoundException when the script does not define the functions the interface
    * needs.
    */
   public <T> T getGlobalInterface(Class<T> type) throws ClassNotFoundException {
      final T obj = getInvocable().getInterface(type);
      if(obj == null) {
         throw new ClassNotFoundException("Cannot find interface " + type);
      }
      return obj;
   }
   
   /**
    * Ask the script engine to return the object identified by objectName
    * wrapped as the given interface.
    * @param objectName
    *           The name of the object in the script.
    * @param type
    *           The interface to wrap the object in.
    * @throws ScriptException
    * @throws NoSuchMethodException
    * @throws NoSuchFieldException 
    */
   public <T> T getGlobalObjectAsInterface(String objectName, Class<T> type) 
   throws ScriptException, NoSuchMethodException, NoSuchFieldException {
      // A missing global, or one set to null, is reported as NoSuchFieldException before any
      // Invocable call.
      final ScriptEngine engine = engine();
      final Object object = engine.get(objectName);
      if(object == null) {
        throw new NoSuchFieldException("Cannot find object '" + objectName + '\'');
      }
      return getInvocable().getInterface(object, type);
   }
   
   protected Invocable getInvocable() {
      return (Invocable)engine();
   }
   
   /**
    * Ask the script engine to execute a global function.
    * @param name
    * @param params
    * @throws ScriptException
    * @throws NoSuchMethodException
    */
   public Object invokeGlobalFunction(String name, Object... params) throws ScriptException, NoSuchMethodException {
      return getInvocable().invokeFunction(name, params);
   }
   
   /**
    * Invokes a global object's method.
    * @param objectName
    * @param method
    * @param params
    * @throws ScriptException
    * @throws NoSuchMethodException
    * @throws NoSuchFieldException
    */
   public Object invokeGlobalObjectMethod(String objectName, String method, Object... params) 
   throws ScriptException, NoSuchMethodException, NoSuchFieldException {
      final ScriptEngine engine = engine();
      final Object object = engine.get(objectName);
      if(object == null) {
        throw new NoSuchFieldException("Cannot find object '" + objectName + '\'');
      }
      return getInvocable().invokeMethod(object, method, params);
   }
}
