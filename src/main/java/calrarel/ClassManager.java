/*
 * Maps a class name string to a static call on that class: reinitClass runs the named class's
 * staticClinitSuperClone, and cleanClass runs its staticSuperCleaningRoutine. Both methods walk
 * the same fixed list of 18 names in the same order. Each compares the argument with
 * String.equals until one name matches, makes that single call and returns. Classes in the unnamed
 * package are keyed by their bare simple name, while those in com.quavovia.Roshan and
 * com.ebuddy.messenger are keyed by their fully qualified name. The keys are the tags the classes
 * report through CalraRel.classLoaded, which are not always their names. Neither method keeps state or returns a result, and an unrecognised name is ignored
 * without any signal.
 */
package calrarel;

import com.ebuddy.messenger.AppMIDlet;
import com.quavovia.Roshan.Main;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.UiUtils;

import unnamed.AlertManager;
import unnamed.Browser;
import unnamed.ByNameComparator;
import unnamed.ByTitleComparator;
import unnamed.ByteBuffer;
import unnamed.ChunkedInputStream;
import unnamed.DelegatingItem;
import unnamed.NetworkTask;
import unnamed.PagedList;
import unnamed.RetryTask;
import unnamed.ScrollableMenu;
import unnamed.ServerSession;
import unnamed.SmsSender;
import unnamed.TimedPopup;

/**
 * Dispatches static re-initialisation and cleanup to the application's classes by class name.
 */
public abstract class ClassManager
{
  /**
   * Runs the static re-initialisation hook of exactly one class, chosen by className. The argument
   * must be non-null, because the first test calls equals on it and would throw
   * NullPointerException. Matching is exact and case-sensitive, with no trimming. A name that
   * matches no branch falls off the end with no call and no signal, so a caller cannot tell a typo
   * from success. For example, reinitClass("AppMIDlet") does nothing, while
   * reinitClass("com.ebuddy.messenger.AppMIDlet") reaches the AppMIDlet branch.
   */
  public static void reinitClass(String className)
  {
    // Tests run top to bottom and stop at the first match. Every key appears once, so the order
    // affects only cost. A name handled near the end, such as "dy", and any unknown name both cost
    // all 18 comparisons, whereas "com.quavovia.Roshan.c" costs one.
    if (className.equals("com.quavovia.Roshan.c")) {
      // Each branch makes exactly one call and then leaves the chain; no branch falls through to
      // another class. There is no try/catch, so any exception thrown by the called hook reaches
      // the caller of reinitClass unchanged.
      // The key is the qualified tag "com.quavovia.Roshan.c", which UiUtils reports.
      UiUtils.staticClinitSuperClone();
    } else if (className.equals("com.quavovia.Roshan.g")) {
      // The tag "com.quavovia.Roshan.g" is the one MainCanvas reports.
      MainCanvas.staticClinitSuperClone();
    } else if (className.equals("s")) {
      ScrollableMenu.staticClinitSuperClone();
    } else if (className.equals("com.quavovia.Roshan.Main")) {
      // Main is reachable only by its full name "com.quavovia.Roshan.Main"; the bare string
      // "Main" has no branch and is ignored.
      Main.staticClinitSuperClone();
    } else if (className.equals("di")) {
      ByNameComparator.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.AppMIDlet")) {
      // Passing just "AppMIDlet" matches nothing, because only the qualified string is listed.
      AppMIDlet.staticClinitSuperClone();
    } else if (className.equals("dk")) {
      DelegatingItem.staticClinitSuperClone();
    } else if (className.equals("i")) {
      ServerSession.staticClinitSuperClone();
    } else if (className.equals("dm")) {
      ByTitleComparator.staticClinitSuperClone();
    } else if (className.equals("dn")) {
      TimedPopup.staticClinitSuperClone();
    } else if (className.equals("dp")) {
      PagedList.staticClinitSuperClone();
    } else if (className.equals("dr")) {
      ByteBuffer.staticClinitSuperClone();
    } else if (className.equals("Browser")) {
      // Browser is also in the unnamed package, so its key is a bare name even though it is
      // longer than two letters.
      Browser.staticClinitSuperClone();
    } else if (className.equals("ds")) {
      NetworkTask.staticClinitSuperClone();
    } else if (className.equals("du")) {
      SmsSender.staticClinitSuperClone();
    } else if (className.equals("dv")) {
      AlertManager.staticClinitSuperClone();
    } else if (className.equals("dx")) {
      // The key "dx" does not spell the called class; it dispatches to RetryTask. A caller must
      // therefore pass "dx", and passing "RetryTask" matches no branch.
      RetryTask.staticClinitSuperClone();
    } else if (className.equals("dy")) {
      // This is the last branch. A name that gets past it has failed all 18 tests, and the method
      // returns having called nothing.
      ChunkedInputStream.staticClinitSuperClone();
    }
  }
  
  /**
   * Mirrors reinitClass for teardown: the same 18 keys in the same order, with each branch
   * calling the class's staticSuperCleaningRoutine instead. The two chains must be edited
   * together, since a class added to only one is skipped by the other without notice. The null and
   * unknown-name behaviour is the same as in reinitClass.
   */
  public static void cleanClass(String className)
  {
    // Matching here is identical to reinitClass, so cleanClass("com.quavovia.Roshan.g") also
    // stops at the second test and runs MainCanvas.
    if (className.equals("com.quavovia.Roshan.c")) {
      // Each call cleans one class. Cleaning several classes takes one call per name, in whatever
      // order the caller chooses, since this method imposes no sequence of its own.
      UiUtils.staticSuperCleaningRoutine();
    } else if (className.equals("com.quavovia.Roshan.g")) {
      MainCanvas.staticSuperCleaningRoutine();
    } else if (className.equals("s")) {
      ScrollableMenu.staticSuperCleaningRoutine();
    } else if (className.equals("com.quavovia.Roshan.Main")) {
      // Cleanup for Main also needs the full string "com.quavovia.Roshan.Main"; "Main" alone is
      // ignored.
      Main.staticSuperCleaningRoutine();
    } else if (className.equals("di")) {
      ByNameComparator.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.AppMIDlet")) {
      // AppMIDlet cleanup is reached only by the key "com.ebuddy.messenger.AppMIDlet".
      AppMIDlet.staticSuperCleaningRoutine();
    } else if (className.equals("dk")) {
      DelegatingItem.staticSuperCleaningRoutine();
    } else if (className.equals("i")) {
      ServerSession.staticSuperCleaningRoutine();
    } else if (className.equals("dm")) {
      ByTitleComparator.staticSuperCleaningRoutine();
    } else if (className.equals("dn")) {
      TimedPopup.staticSuperCleaningRoutine();
    } else if (className.equals("dp")) {
      PagedList.staticSuperCleaningRoutine();
    } else if (className.equals("dr")) {
      ByteBuffer.staticSuperCleaningRoutine();
    } else if (className.equals("Browser")) {
      Browser.staticSuperCleaningRoutine();
    } else if (className.equals("ds")) {
      NetworkTask.staticSuperCleaningRoutine();
    } else if (className.equals("du")) {
      SmsSender.staticSuperCleaningRoutine();
    } else if (className.equals("dv")) {
      AlertManager.staticSuperCleaningRoutine();
    } else if (className.equals("dx")) {
      // Cleaning is keyed the same way as re-initialisation: "dx" cleans RetryTask, and
      // "RetryTask" itself matches nothing.
      RetryTask.staticSuperCleaningRoutine();
    } else if (className.equals("dy")) {
      // This is the final test. An unknown or misspelled name ends the chain without calling any
      // cleanup routine and without raising an error.
      ChunkedInputStream.staticSuperCleaningRoutine();
    }
  }
}
