/*
 * Locates and loads the Tumar CSP native library and checks that the application's path and
 * platform suit it. checkTumarInstall first probes the library as configured, then loops: it
 * appends a candidate directory to java.library.path, resets the class loader's cached path list
 * by reflection, re-initializes and probes by reading bitness and build. Between attempts the user
 * picks a directory whose lib subfolder becomes the next candidate. The directory that works on a
 * retry is kept in a static field for getTumarPath. isCorrectPath and isRelevantVersions are
 * separate checks on the working directory and on the build string against the JVM architecture.
 */
package kz.peldarix.certTool.utils;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import kz.gamma.tumarcsp.LibraryWrapper;
import kz.gamma.tumarcsp.TumarCspFunctions;

import org.apache.log4j.Logger;

public class TumarChecker {

  private static final Logger log = Logger.getLogger(TumarChecker.class);
  private static String tumarPath;

  //* проверяем что Tumar CSP установлен(попутно его и подключаем)
  public static boolean checkTumarInstall(String tumarPath, Component dockComp) {
    // The first attempt uses the library path as it stands, and success here leaves the stored
    // path unchanged.
    TumarCspFunctions.initialize(LibraryWrapper.LIBRARY_NAME);

    if (checkTumarVersion()) return true;

    // Captured once, so each retry appends only the current candidate to the original path instead
    // of stacking earlier ones, with the semicolon being the Windows path separator.
    String libPath = System.getProperty("java.library.path");

    while(true) {
      changeLibPath(libPath + ";" + tumarPath);
      TumarCspFunctions.initialize(LibraryWrapper.LIBRARY_NAME);

      if (checkTumarVersion()) {
        TumarChecker.tumarPath = tumarPath;
        return true;
      }

      // With DEFAULT_OPTION and no custom options the dialog shows one OK button returning 0, the
      // same value as YES_OPTION, while closing the dialog returns CLOSED_OPTION and ends the
      // search.
      final int res = JOptionPane.showOptionDialog(null, new JLabel("Пожалуйста, укажите где, на вашей машине установлен Tumar CSP."), "Внимание",
          JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);

      if (res == JOptionPane.YES_OPTION) {
        JFileChooser fc = createFileChooser();
        int result = fc.showDialog(dockComp, "Выбрать");

        if (result == JFileChooser.APPROVE_OPTION) {
          // The chosen directory plus lib becomes the next candidate, e.g. C:\Tumar gives
          // C:\Tumar\lib on Windows, which the next loop pass tries.
          tumarPath = fc.getSelectedFile().getAbsolutePath() + File.separator + "lib";
        } else {
          return false;
        }
      } else {
        // the dialog was closed without OK
        return false;
      }
    }
  }

  /**
   * Counts the library as present only when both native queries return, and any Throwable, such as
   * UnsatisfiedLinkError from a library that failed to load, counts as absent.
   */
  private static boolean checkTumarVersion() {
    try {
      int version = getTumarCSPBit();
      String build = getTumarCSPBuild();
      log.debug("Tumar CSP is installed in this computer: " + version + "." + build);
      return true;
    } catch (final UnsatisfiedLinkError e) {
      System.err.println(e.getMessage());
      log.debug("Tumar CSP is not installed");
    } catch (final Throwable e) {
      System.err.println(e.getMessage());
      log.debug("Tumar CSP is not installed");
    }
    return false;
  }

  public static String getTumarPath() {
    return tumarPath;
  }

  //* разрядность Tumar CSP
  private static int getTumarCSPBit(){
    return TumarCspFunctions.cpGetTumarCspBit();
  }

  //* билд Tumar CSP
  private static String getTumarCSPBuild(){
    byte[] bytes = TumarCspFunctions.cpGetTumarCspBuild();
    // A null build becomes Not set, and any bytes are decoded with the platform default charset.
    return bytes != null ? new String(bytes) : "Not set";
  }

  // *** РАБОТА С ФАЙЛОВОЙ СИСТЕМОЙ
  private static JFileChooser createFileChooser() {
    JFileChooser fc = new JFileChooser();
    // Only directories can be chosen, and the single filter accepts every entry, so it serves just
    // to show the description.
    fc.setAcceptAllFileFilterUsed(false);
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

    fc.addChoosableFileFilter(new FileFilter() {

      @Override
      public boolean accept(File f) {
        return true;
      }

      @Override
      public String getDescription() {
        return "Путь к Tumar CSP";
      }

    });

    return fc;
  }

  private static void changeLibPath(String path) {
    try {
      System.setProperty("java.library.path", path);
      // Clearing the class loader's private sys_paths cache makes the JVM read java.library.path
      // again on the next native library load, so the new property takes effect. Reflection errors
      // are printed and the method returns normally.
      Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
      fieldSysPath.setAccessible(true);
      fieldSysPath.set(null, null);

      String newPath = System.getProperty("java.library.path");
      System.out.println("Lib path changed to: " + newPath + "\n");

    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

// *** ПРОВЕРКА КОМПАТИБЕЛЬНОСТИ С ТУМАРОМ
  public final static String[] UNCORRECT_PATH_CHARS = new String[] {"#"};

  public static boolean isCorrectPath() {
    final String applPath = System.getProperty("user.dir");
    return isCorrectPath(applPath);
  }

  // любые левые символы в пути могут повлиять на работоспособность тумара, делая его недоступным
  public static boolean isCorrectPath(final String applPath) {
    // A substring test, so any occurrence fails, e.g. C:\certs#1 returns false.
    for(String wrongChar: UNCORRECT_PATH_CHARS) {
      if(applPath.contains(wrongChar)) return false;
    }

    return true;
  }

  // проверить что версии тумара и ОС не противоречат друг другу
  public static boolean isRelevantVersions() {
    final String tumarVersion = TumarChecker.getTumarCSPBuild();
    final String osArch = System.getProperty("os.arch");

    // True when the build starts with 5 or the JVM reports x86, e.g. a build starting with 4 on
    // amd64 gives false, and the Not set placeholder passes only on x86.
    return (tumarVersion.charAt(0) == '5' || osArch.equals("x86"));
  }
}
