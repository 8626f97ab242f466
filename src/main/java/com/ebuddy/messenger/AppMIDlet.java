/*
 * The messenger's MIDlet: sets up resources, settings, the model and the controller, whose
 * session checks in with the server (addresses and X-Server-Mode, 1 HTTP or 2 socket, from the
 * JAD or manifest), and asks for the master account to sign in with.
 */
package com.ebuddy.messenger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import calrarel.CalraRel;
import calrarel.FakeDisplay;

public final class AppMIDlet extends MIDlet implements CommandListener {
    private static AppMIDlet instance;

    private final TextField user = new TextField("User", "", 64, TextField.ANY);
    private final TextField password = new TextField("Password", "", 64, TextField.PASSWORD);
    private Form form;

    static {
        CalraRel.classLoaded("com.ebuddy.messenger.AppMIDlet");
    }

    public AppMIDlet() {
        // Set before ServerSession loads: its static setup reads the server address through here.
        instance = this;
    }

    public static AppMIDlet getInstance() {
        return instance;
    }

    protected void startApp() {
        if (form == null) {
            form = new Form("Messenger");
            form.append(user);
            form.append(password);
            form.addCommand(new Command("Sign in", Command.OK, 1));
            form.setCommandListener(this);
            new Resources(this);
            new AppModel(new Settings());
            new Controller(form, new ConnectionHandler(), Integer.parseInt(getAppProperty("X-Server-Mode")));
        }
        FakeDisplay.getDisplay(this).setCurrent(form);
    }

    /** Sign in: the master account from the two fields. */
    public void commandAction(Command command, Displayable displayable) {
        MasterAccount master = new MasterAccount(user.getString(), password.getString());
        AppModel.getInstance().setMasterAccount(master);
        AppModel.getInstance().setLoginPending(true);
        Controller.getInstance().getSession().sendLogin(master);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Controller.getInstance().getSession().sendLogout();
        Controller.getInstance().getSession().shutdown(false);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.ebuddy.messenger.AppMIDlet");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
