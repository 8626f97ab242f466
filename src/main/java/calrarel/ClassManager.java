/*
 * Maps a class name string to a static call on that class: reinitClass runs the named class's
 * staticClinitSuperClone, and cleanClass runs its staticSuperCleaningRoutine. Both methods walk
 * the same fixed list of 135 names in the same order. Each compares the argument with
 * String.equals until one name matches, makes that single call and returns. Classes in the unnamed
 * package are keyed by their bare simple name, while those in com.quavovia.Roshan and
 * com.ebuddy.messenger are keyed by their fully qualified name, so one letter can reach different
 * classes. Neither method keeps state or returns a result, and an unrecognised name is ignored
 * without any signal.
 */
package calrarel;

import com.ebuddy.messenger.AppMIDlet;
import com.ebuddy.messenger.h;
import com.ebuddy.messenger.i;
import com.ebuddy.messenger.k;
import com.ebuddy.messenger.l;
import com.ebuddy.messenger.m;
import com.ebuddy.messenger.n;
import com.ebuddy.messenger.o;
import com.ebuddy.messenger.t;
import com.ebuddy.messenger.v;
import com.ebuddy.messenger.w;
import com.ebuddy.messenger.x;
import com.ebuddy.messenger.y;
import com.ebuddy.messenger.z;
import com.quavovia.Roshan.Main;
import com.quavovia.Roshan.a;
import com.quavovia.Roshan.b;
import com.quavovia.Roshan.c;
import com.quavovia.Roshan.d;
import com.quavovia.Roshan.e;
import com.quavovia.Roshan.f;

import unnamed.Browser;
import unnamed.Code;
import unnamed.aa;
import unnamed.ab;
import unnamed.ac;
import unnamed.ad;
import unnamed.ae;
import unnamed.af;
import unnamed.ag;
import unnamed.ah;
import unnamed.ai;
import unnamed.al;
import unnamed.am;
import unnamed.an;
import unnamed.ao;
import unnamed.ap;
import unnamed.aq;
import unnamed.as;
import unnamed.at;
import unnamed.au;
import unnamed.av;
import unnamed.aw;
import unnamed.ax;
import unnamed.ay;
import unnamed.az;
import unnamed.bb;
import unnamed.bc;
import unnamed.be;
import unnamed.bf;
import unnamed.bg;
import unnamed.bi;
import unnamed.bk;
import unnamed.bm;
import unnamed.bn;
import unnamed.bo;
import unnamed.bp;
import unnamed.bq;
import unnamed.br;
import unnamed.bs;
import unnamed.bt;
import unnamed.bw;
import unnamed.bx;
import unnamed.by;
import unnamed.ca;
import unnamed.cc;
import unnamed.cd;
import unnamed.ce;
import unnamed.cf;
import unnamed.cg;
import unnamed.ci;
import unnamed.cj;
import unnamed.ck;
import unnamed.cn;
import unnamed.cp;
import unnamed.cq;
import unnamed.cr;
import unnamed.cs;
import unnamed.ct;
import unnamed.cu;
import unnamed.cv;
import unnamed.cw;
import unnamed.cx;
import unnamed.cy;
import unnamed.cz;
import unnamed.da;
import unnamed.db;
import unnamed.dc;
import unnamed.dd;
import unnamed.de;
import unnamed.df;
import unnamed.di;
import unnamed.dk;
import unnamed.dm;
import unnamed.dn;
import unnamed.dp;
import unnamed.dq;
import unnamed.dr;
import unnamed.ds;
import unnamed.dt;
import unnamed.du;
import unnamed.dv;
import unnamed.dv$1;
import unnamed.dw;
import unnamed.dy;
import unnamed.dz;
import unnamed.ea;
import unnamed.g;
import unnamed.j;
import unnamed.q;
import unnamed.r;
import unnamed.s;
import unnamed.u;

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
    // affects only cost. A name handled near the end, such as "ea", and any unknown name both cost
    // all 135 comparisons, whereas "q" costs one.
    if (className.equals("q")) {
      // Each branch makes exactly one call and then leaves the chain; no branch falls through to
      // another class. There is no try/catch, so any exception thrown by the called hook reaches
      // the caller of reinitClass unchanged.
      q.staticClinitSuperClone();
    } else if (className.equals("ao")) {
      ao.staticClinitSuperClone();
    } else if (className.equals("g")) {
      // Bare "g" reaches unnamed.g, which owns the simple name g in this file through its import.
      // The keys "com.quavovia.Roshan.g" and "com.ebuddy.messenger.g" are separate branches
      // that reach other classes.
      g.staticClinitSuperClone();
    } else if (className.equals("al")) {
      al.staticClinitSuperClone();
    } else if (className.equals("r")) {
      r.staticClinitSuperClone();
    } else if (className.equals("aa")) {
      aa.staticClinitSuperClone();
    } else if (className.equals("com.quavovia.Roshan.c")) {
      // The key is the qualified name, and the simple name c here resolves through the single-type
      // import to com.quavovia.Roshan.c. The bare key "c" is a separate branch further down
      // that reaches unnamed.c instead.
      c.staticClinitSuperClone();
    } else if (className.equals("com.quavovia.Roshan.d")) {
      d.staticClinitSuperClone();
    } else if (className.equals("ac")) {
      ac.staticClinitSuperClone();
    } else if (className.equals("com.quavovia.Roshan.g")) {
      // This class is written fully qualified because g is already bound by the import of
      // unnamed.g. Java allows only one single-type import per simple name, so every clashing
      // class after the first must be spelled out in full.
      com.quavovia.Roshan.g.staticClinitSuperClone();
    } else if (className.equals("com.quavovia.Roshan.b")) {
      b.staticClinitSuperClone();
    } else if (className.equals("com.quavovia.Roshan.f")) {
      // No bare "f" key exists anywhere in the chain, so "f" alone is ignored; this branch is the
      // only route to com.quavovia.Roshan.f.
      f.staticClinitSuperClone();
    } else if (className.equals("d")) {
      // Bare "d" reaches unnamed.d, which is qualified here because the imported d is the Roshan
      // class. Tracing reinitClass("d"): the first twelve tests fail, including
      // "com.quavovia.Roshan.d" at the eighth, and the thirteenth matches, so only unnamed.d
      // runs.
      unnamed.d.staticClinitSuperClone();
    } else if (className.equals("com.quavovia.Roshan.a")) {
      a.staticClinitSuperClone();
    } else if (className.equals("s")) {
      s.staticClinitSuperClone();
    } else if (className.equals("an")) {
      an.staticClinitSuperClone();
    } else if (className.equals("com.quavovia.Roshan.e")) {
      e.staticClinitSuperClone();
    } else if (className.equals("ap")) {
      ap.staticClinitSuperClone();
    } else if (className.equals("j")) {
      j.staticClinitSuperClone();
    } else if (className.equals("u")) {
      u.staticClinitSuperClone();
    } else if (className.equals("com.quavovia.Roshan.Main")) {
      // Main is reachable only by its full name "com.quavovia.Roshan.Main"; the bare string
      // "Main" has no branch and is ignored.
      Main.staticClinitSuperClone();
    } else if (className.equals("a")) {
      // Bare "a" goes to unnamed.a. The unqualified a in this file means com.quavovia.Roshan.a
      // because of its import, so that class is keyed as "com.quavovia.Roshan.a" earlier in the
      // chain.
      unnamed.a.staticClinitSuperClone();
    } else if (className.equals("dd")) {
      dd.staticClinitSuperClone();
    } else if (className.equals("ab")) {
      ab.staticClinitSuperClone();
    } else if (className.equals("de")) {
      de.staticClinitSuperClone();
    } else if (className.equals("ad")) {
      ad.staticClinitSuperClone();
    } else if (className.equals("ae")) {
      ae.staticClinitSuperClone();
    } else if (className.equals("af")) {
      af.staticClinitSuperClone();
    } else if (className.equals("ag")) {
      ag.staticClinitSuperClone();
    } else if (className.equals("ah")) {
      ah.staticClinitSuperClone();
    } else if (className.equals("ai")) {
      ai.staticClinitSuperClone();
    } else if (className.equals("df")) {
      df.staticClinitSuperClone();
    } else if (className.equals("am")) {
      am.staticClinitSuperClone();
    } else if (className.equals("di")) {
      di.staticClinitSuperClone();
    } else if (className.equals("aq")) {
      aq.staticClinitSuperClone();
    } else if (className.equals("as")) {
      as.staticClinitSuperClone();
    } else if (className.equals("at")) {
      at.staticClinitSuperClone();
    } else if (className.equals("au")) {
      au.staticClinitSuperClone();
    } else if (className.equals("av")) {
      av.staticClinitSuperClone();
    } else if (className.equals("aw")) {
      aw.staticClinitSuperClone();
    } else if (className.equals("ax")) {
      ax.staticClinitSuperClone();
    } else if (className.equals("ay")) {
      ay.staticClinitSuperClone();
    } else if (className.equals("az")) {
      az.staticClinitSuperClone();
    } else if (className.equals("b")) {
      // The split is the same as for "a": the bare key selects the unnamed-package class, and the
      // qualified key, tested earlier, selects the Roshan class with the same letter.
      unnamed.b.staticClinitSuperClone();
    } else if (className.equals("bb")) {
      bb.staticClinitSuperClone();
    } else if (className.equals("bc")) {
      bc.staticClinitSuperClone();
    } else if (className.equals("be")) {
      be.staticClinitSuperClone();
    } else if (className.equals("bf")) {
      bf.staticClinitSuperClone();
    } else if (className.equals("bg")) {
      bg.staticClinitSuperClone();
    } else if (className.equals("bi")) {
      bi.staticClinitSuperClone();
    } else if (className.equals("bk")) {
      bk.staticClinitSuperClone();
    } else if (className.equals("bm")) {
      bm.staticClinitSuperClone();
    } else if (className.equals("bn")) {
      bn.staticClinitSuperClone();
    } else if (className.equals("bo")) {
      bo.staticClinitSuperClone();
    } else if (className.equals("bp")) {
      bp.staticClinitSuperClone();
    } else if (className.equals("bq")) {
      bq.staticClinitSuperClone();
    } else if (className.equals("br")) {
      br.staticClinitSuperClone();
    } else if (className.equals("bs")) {
      bs.staticClinitSuperClone();
    } else if (className.equals("bt")) {
      bt.staticClinitSuperClone();
    } else if (className.equals("bw")) {
      bw.staticClinitSuperClone();
    } else if (className.equals("bx")) {
      bx.staticClinitSuperClone();
    } else if (className.equals("by")) {
      by.staticClinitSuperClone();
    } else if (className.equals("c")) {
      // This branch handles only bare "c". A caller wanting com.quavovia.Roshan.c must pass its
      // full name, which is already tested seventh.
      unnamed.c.staticClinitSuperClone();
    } else if (className.equals("ca")) {
      ca.staticClinitSuperClone();
    } else if (className.equals("cc")) {
      cc.staticClinitSuperClone();
    } else if (className.equals("cd")) {
      cd.staticClinitSuperClone();
    } else if (className.equals("ce")) {
      ce.staticClinitSuperClone();
    } else if (className.equals("cf")) {
      cf.staticClinitSuperClone();
    } else if (className.equals("cg")) {
      cg.staticClinitSuperClone();
    } else if (className.equals("ci")) {
      ci.staticClinitSuperClone();
    } else if (className.equals("cj")) {
      cj.staticClinitSuperClone();
    } else if (className.equals("ck")) {
      ck.staticClinitSuperClone();
    } else if (className.equals("cn")) {
      cn.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.a")) {
      // The messenger a must be fully qualified because the simple name a is bound to
      // com.quavovia.Roshan.a by import, and the key string likewise carries the full package.
      com.ebuddy.messenger.a.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.AppMIDlet")) {
      // Passing just "AppMIDlet" matches nothing, because only the qualified string is listed.
      AppMIDlet.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.g")) {
      // The messenger g, s and u are spelled in full here and below because of the same import
      // clash with the unnamed-package g, s and u.
      com.ebuddy.messenger.g.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.h")) {
      h.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.i")) {
      i.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.k")) {
      k.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.l")) {
      l.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.m")) {
      // Unlike h, i, k, l, n, o, t, v, w, x, y and z, the letter m has no bare key. A call with
      // "m" does nothing, and only the qualified name reaches com.ebuddy.messenger.m.
      m.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.n")) {
      n.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.o")) {
      o.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.s")) {
      com.ebuddy.messenger.s.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.t")) {
      t.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.u")) {
      com.ebuddy.messenger.u.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.v")) {
      v.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.w")) {
      w.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.x")) {
      x.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.y")) {
      y.staticClinitSuperClone();
    } else if (className.equals("com.ebuddy.messenger.z")) {
      z.staticClinitSuperClone();
    } else if (className.equals("cp")) {
      // The two-letter keys from cp onward continue the unnamed-package group after the
      // com.ebuddy.messenger block. This grouping has no effect on matching, because the keys are
      // unique.
      cp.staticClinitSuperClone();
    } else if (className.equals("cq")) {
      cq.staticClinitSuperClone();
    } else if (className.equals("cr")) {
      cr.staticClinitSuperClone();
    } else if (className.equals("cs")) {
      cs.staticClinitSuperClone();
    } else if (className.equals("ct")) {
      ct.staticClinitSuperClone();
    } else if (className.equals("cu")) {
      cu.staticClinitSuperClone();
    } else if (className.equals("cv")) {
      cv.staticClinitSuperClone();
    } else if (className.equals("cw")) {
      cw.staticClinitSuperClone();
    } else if (className.equals("cx")) {
      cx.staticClinitSuperClone();
    } else if (className.equals("cy")) {
      cy.staticClinitSuperClone();
    } else if (className.equals("cz")) {
      cz.staticClinitSuperClone();
    } else if (className.equals("da")) {
      da.staticClinitSuperClone();
    } else if (className.equals("db")) {
      db.staticClinitSuperClone();
    } else if (className.equals("dc")) {
      dc.staticClinitSuperClone();
    } else if (className.equals("e")) {
      // Bare "e" reaches unnamed.e, which is qualified because e is imported from
      // com.quavovia.Roshan.
      unnamed.e.staticClinitSuperClone();
    } else if (className.equals("dk")) {
      dk.staticClinitSuperClone();
    } else if (className.equals("h")) {
      // From here on, the bare single-letter keys h through z target unnamed-package classes. Each
      // is qualified in code because the same simple name is imported from com.ebuddy.messenger.
      // For example, "h" runs unnamed.h, while "com.ebuddy.messenger.h" runs the imported h.
      unnamed.h.staticClinitSuperClone();
    } else if (className.equals("i")) {
      unnamed.i.staticClinitSuperClone();
    } else if (className.equals("k")) {
      unnamed.k.staticClinitSuperClone();
    } else if (className.equals("l")) {
      unnamed.l.staticClinitSuperClone();
    } else if (className.equals("n")) {
      unnamed.n.staticClinitSuperClone();
    } else if (className.equals("o")) {
      unnamed.o.staticClinitSuperClone();
    } else if (className.equals("dm")) {
      dm.staticClinitSuperClone();
    } else if (className.equals("dn")) {
      dn.staticClinitSuperClone();
    } else if (className.equals("t")) {
      unnamed.t.staticClinitSuperClone();
    } else if (className.equals("dp")) {
      dp.staticClinitSuperClone();
    } else if (className.equals("v")) {
      unnamed.v.staticClinitSuperClone();
    } else if (className.equals("w")) {
      unnamed.w.staticClinitSuperClone();
    } else if (className.equals("x")) {
      unnamed.x.staticClinitSuperClone();
    } else if (className.equals("y")) {
      unnamed.y.staticClinitSuperClone();
    } else if (className.equals("z")) {
      unnamed.z.staticClinitSuperClone();
    } else if (className.equals("dq")) {
      dq.staticClinitSuperClone();
    } else if (className.equals("dr")) {
      dr.staticClinitSuperClone();
    } else if (className.equals("Browser")) {
      // Browser and Code are also in the unnamed package, so their keys are bare names even though
      // they are longer than two letters.
      Browser.staticClinitSuperClone();
    } else if (className.equals("ds")) {
      ds.staticClinitSuperClone();
    } else if (className.equals("Code")) {
      Code.staticClinitSuperClone();
    } else if (className.equals("dt")) {
      dt.staticClinitSuperClone();
    } else if (className.equals("du")) {
      du.staticClinitSuperClone();
    } else if (className.equals("dv")) {
      dv.staticClinitSuperClone();
    } else if (className.equals("dw")) {
      dw.staticClinitSuperClone();
    } else if (className.equals("dx")) {
      // The key "dx" does not spell the called class; it dispatches to dv$1. A caller must
      // therefore pass "dx", and passing "dv$1" matches no branch.
      dv$1.staticClinitSuperClone();
    } else if (className.equals("dy")) {
      dy.staticClinitSuperClone();
    } else if (className.equals("dz")) {
      dz.staticClinitSuperClone();
    } else if (className.equals("ea")) {
      // This is the last branch. A name that gets past it has failed all 135 tests, and the method
      // returns having called nothing.
      ea.staticClinitSuperClone();
    }
  }
  
  /**
   * Mirrors reinitClass for teardown: the same 135 keys in the same order, with each branch
   * calling the class's staticSuperCleaningRoutine instead. The two chains must be edited
   * together, since a class added to only one is skipped by the other without notice. The null and
   * unknown-name behaviour is the same as in reinitClass.
   */
  public static void cleanClass(String className)
  {
    // Matching here is identical to reinitClass, so cleanClass("d") also stops at the thirteenth
    // test and runs unnamed.d, not com.quavovia.Roshan.d.
    if (className.equals("q")) {
      // Each call cleans one class. Cleaning several classes takes one call per name, in whatever
      // order the caller chooses, since this method imposes no sequence of its own.
      q.staticSuperCleaningRoutine();
    } else if (className.equals("ao")) {
      ao.staticSuperCleaningRoutine();
    } else if (className.equals("g")) {
      g.staticSuperCleaningRoutine();
    } else if (className.equals("al")) {
      al.staticSuperCleaningRoutine();
    } else if (className.equals("r")) {
      r.staticSuperCleaningRoutine();
    } else if (className.equals("aa")) {
      aa.staticSuperCleaningRoutine();
    } else if (className.equals("com.quavovia.Roshan.c")) {
      // The simple name resolves to com.quavovia.Roshan.c through the import; the bare "c"
      // cleanup branch further down runs unnamed.c.
      c.staticSuperCleaningRoutine();
    } else if (className.equals("com.quavovia.Roshan.d")) {
      d.staticSuperCleaningRoutine();
    } else if (className.equals("ac")) {
      ac.staticSuperCleaningRoutine();
    } else if (className.equals("com.quavovia.Roshan.g")) {
      // This class is qualified in code for the same import clash as in reinitClass: g alone means
      // unnamed.g.
      com.quavovia.Roshan.g.staticSuperCleaningRoutine();
    } else if (className.equals("com.quavovia.Roshan.b")) {
      b.staticSuperCleaningRoutine();
    } else if (className.equals("com.quavovia.Roshan.f")) {
      f.staticSuperCleaningRoutine();
    } else if (className.equals("d")) {
      unnamed.d.staticSuperCleaningRoutine();
    } else if (className.equals("com.quavovia.Roshan.a")) {
      a.staticSuperCleaningRoutine();
    } else if (className.equals("s")) {
      s.staticSuperCleaningRoutine();
    } else if (className.equals("an")) {
      an.staticSuperCleaningRoutine();
    } else if (className.equals("com.quavovia.Roshan.e")) {
      e.staticSuperCleaningRoutine();
    } else if (className.equals("ap")) {
      ap.staticSuperCleaningRoutine();
    } else if (className.equals("j")) {
      j.staticSuperCleaningRoutine();
    } else if (className.equals("u")) {
      u.staticSuperCleaningRoutine();
    } else if (className.equals("com.quavovia.Roshan.Main")) {
      // Cleanup for Main also needs the full string "com.quavovia.Roshan.Main"; "Main" alone is
      // ignored.
      Main.staticSuperCleaningRoutine();
    } else if (className.equals("a")) {
      unnamed.a.staticSuperCleaningRoutine();
    } else if (className.equals("dd")) {
      dd.staticSuperCleaningRoutine();
    } else if (className.equals("ab")) {
      ab.staticSuperCleaningRoutine();
    } else if (className.equals("de")) {
      de.staticSuperCleaningRoutine();
    } else if (className.equals("ad")) {
      ad.staticSuperCleaningRoutine();
    } else if (className.equals("ae")) {
      ae.staticSuperCleaningRoutine();
    } else if (className.equals("af")) {
      af.staticSuperCleaningRoutine();
    } else if (className.equals("ag")) {
      ag.staticSuperCleaningRoutine();
    } else if (className.equals("ah")) {
      ah.staticSuperCleaningRoutine();
    } else if (className.equals("ai")) {
      ai.staticSuperCleaningRoutine();
    } else if (className.equals("df")) {
      df.staticSuperCleaningRoutine();
    } else if (className.equals("am")) {
      am.staticSuperCleaningRoutine();
    } else if (className.equals("di")) {
      di.staticSuperCleaningRoutine();
    } else if (className.equals("aq")) {
      aq.staticSuperCleaningRoutine();
    } else if (className.equals("as")) {
      as.staticSuperCleaningRoutine();
    } else if (className.equals("at")) {
      at.staticSuperCleaningRoutine();
    } else if (className.equals("au")) {
      au.staticSuperCleaningRoutine();
    } else if (className.equals("av")) {
      av.staticSuperCleaningRoutine();
    } else if (className.equals("aw")) {
      aw.staticSuperCleaningRoutine();
    } else if (className.equals("ax")) {
      ax.staticSuperCleaningRoutine();
    } else if (className.equals("ay")) {
      ay.staticSuperCleaningRoutine();
    } else if (className.equals("az")) {
      az.staticSuperCleaningRoutine();
    } else if (className.equals("b")) {
      unnamed.b.staticSuperCleaningRoutine();
    } else if (className.equals("bb")) {
      bb.staticSuperCleaningRoutine();
    } else if (className.equals("bc")) {
      bc.staticSuperCleaningRoutine();
    } else if (className.equals("be")) {
      be.staticSuperCleaningRoutine();
    } else if (className.equals("bf")) {
      bf.staticSuperCleaningRoutine();
    } else if (className.equals("bg")) {
      bg.staticSuperCleaningRoutine();
    } else if (className.equals("bi")) {
      bi.staticSuperCleaningRoutine();
    } else if (className.equals("bk")) {
      bk.staticSuperCleaningRoutine();
    } else if (className.equals("bm")) {
      bm.staticSuperCleaningRoutine();
    } else if (className.equals("bn")) {
      bn.staticSuperCleaningRoutine();
    } else if (className.equals("bo")) {
      bo.staticSuperCleaningRoutine();
    } else if (className.equals("bp")) {
      bp.staticSuperCleaningRoutine();
    } else if (className.equals("bq")) {
      bq.staticSuperCleaningRoutine();
    } else if (className.equals("br")) {
      br.staticSuperCleaningRoutine();
    } else if (className.equals("bs")) {
      bs.staticSuperCleaningRoutine();
    } else if (className.equals("bt")) {
      bt.staticSuperCleaningRoutine();
    } else if (className.equals("bw")) {
      bw.staticSuperCleaningRoutine();
    } else if (className.equals("bx")) {
      bx.staticSuperCleaningRoutine();
    } else if (className.equals("by")) {
      by.staticSuperCleaningRoutine();
    } else if (className.equals("c")) {
      unnamed.c.staticSuperCleaningRoutine();
    } else if (className.equals("ca")) {
      ca.staticSuperCleaningRoutine();
    } else if (className.equals("cc")) {
      cc.staticSuperCleaningRoutine();
    } else if (className.equals("cd")) {
      cd.staticSuperCleaningRoutine();
    } else if (className.equals("ce")) {
      ce.staticSuperCleaningRoutine();
    } else if (className.equals("cf")) {
      cf.staticSuperCleaningRoutine();
    } else if (className.equals("cg")) {
      cg.staticSuperCleaningRoutine();
    } else if (className.equals("ci")) {
      ci.staticSuperCleaningRoutine();
    } else if (className.equals("cj")) {
      cj.staticSuperCleaningRoutine();
    } else if (className.equals("ck")) {
      ck.staticSuperCleaningRoutine();
    } else if (className.equals("cn")) {
      cn.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.a")) {
      com.ebuddy.messenger.a.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.AppMIDlet")) {
      // AppMIDlet cleanup is reached only by the key "com.ebuddy.messenger.AppMIDlet".
      AppMIDlet.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.g")) {
      com.ebuddy.messenger.g.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.h")) {
      h.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.i")) {
      i.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.k")) {
      k.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.l")) {
      l.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.m")) {
      // As in reinitClass, only the qualified key reaches the messenger m, because no bare "m"
      // branch exists.
      m.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.n")) {
      n.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.o")) {
      o.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.s")) {
      com.ebuddy.messenger.s.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.t")) {
      t.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.u")) {
      com.ebuddy.messenger.u.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.v")) {
      v.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.w")) {
      w.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.x")) {
      x.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.y")) {
      y.staticSuperCleaningRoutine();
    } else if (className.equals("com.ebuddy.messenger.z")) {
      z.staticSuperCleaningRoutine();
    } else if (className.equals("cp")) {
      cp.staticSuperCleaningRoutine();
    } else if (className.equals("cq")) {
      cq.staticSuperCleaningRoutine();
    } else if (className.equals("cr")) {
      cr.staticSuperCleaningRoutine();
    } else if (className.equals("cs")) {
      cs.staticSuperCleaningRoutine();
    } else if (className.equals("ct")) {
      ct.staticSuperCleaningRoutine();
    } else if (className.equals("cu")) {
      cu.staticSuperCleaningRoutine();
    } else if (className.equals("cv")) {
      cv.staticSuperCleaningRoutine();
    } else if (className.equals("cw")) {
      cw.staticSuperCleaningRoutine();
    } else if (className.equals("cx")) {
      cx.staticSuperCleaningRoutine();
    } else if (className.equals("cy")) {
      cy.staticSuperCleaningRoutine();
    } else if (className.equals("cz")) {
      cz.staticSuperCleaningRoutine();
    } else if (className.equals("da")) {
      da.staticSuperCleaningRoutine();
    } else if (className.equals("db")) {
      db.staticSuperCleaningRoutine();
    } else if (className.equals("dc")) {
      dc.staticSuperCleaningRoutine();
    } else if (className.equals("e")) {
      // The bare letters e and h to z here select unnamed-package classes written with their
      // package prefix. Their imported namesakes are keyed by qualified names above.
      unnamed.e.staticSuperCleaningRoutine();
    } else if (className.equals("dk")) {
      dk.staticSuperCleaningRoutine();
    } else if (className.equals("h")) {
      unnamed.h.staticSuperCleaningRoutine();
    } else if (className.equals("i")) {
      unnamed.i.staticSuperCleaningRoutine();
    } else if (className.equals("k")) {
      unnamed.k.staticSuperCleaningRoutine();
    } else if (className.equals("l")) {
      unnamed.l.staticSuperCleaningRoutine();
    } else if (className.equals("n")) {
      unnamed.n.staticSuperCleaningRoutine();
    } else if (className.equals("o")) {
      unnamed.o.staticSuperCleaningRoutine();
    } else if (className.equals("dm")) {
      dm.staticSuperCleaningRoutine();
    } else if (className.equals("dn")) {
      dn.staticSuperCleaningRoutine();
    } else if (className.equals("t")) {
      unnamed.t.staticSuperCleaningRoutine();
    } else if (className.equals("dp")) {
      dp.staticSuperCleaningRoutine();
    } else if (className.equals("v")) {
      unnamed.v.staticSuperCleaningRoutine();
    } else if (className.equals("w")) {
      unnamed.w.staticSuperCleaningRoutine();
    } else if (className.equals("x")) {
      unnamed.x.staticSuperCleaningRoutine();
    } else if (className.equals("y")) {
      unnamed.y.staticSuperCleaningRoutine();
    } else if (className.equals("z")) {
      unnamed.z.staticSuperCleaningRoutine();
    } else if (className.equals("dq")) {
      dq.staticSuperCleaningRoutine();
    } else if (className.equals("dr")) {
      dr.staticSuperCleaningRoutine();
    } else if (className.equals("Browser")) {
      Browser.staticSuperCleaningRoutine();
    } else if (className.equals("ds")) {
      ds.staticSuperCleaningRoutine();
    } else if (className.equals("Code")) {
      Code.staticSuperCleaningRoutine();
    } else if (className.equals("dt")) {
      dt.staticSuperCleaningRoutine();
    } else if (className.equals("du")) {
      du.staticSuperCleaningRoutine();
    } else if (className.equals("dv")) {
      dv.staticSuperCleaningRoutine();
    } else if (className.equals("dw")) {
      dw.staticSuperCleaningRoutine();
    } else if (className.equals("dx")) {
      // Cleaning is keyed the same way as re-initialisation: "dx" cleans dv$1, and "dv$1" itself
      // matches nothing.
      dv$1.staticSuperCleaningRoutine();
    } else if (className.equals("dy")) {
      dy.staticSuperCleaningRoutine();
    } else if (className.equals("dz")) {
      dz.staticSuperCleaningRoutine();
    } else if (className.equals("ea")) {
      // This is the final test. An unknown or misspelled name ends the chain without calling any
      // cleanup routine and without raising an error.
      ea.staticSuperCleaningRoutine();
    }
  }
}
