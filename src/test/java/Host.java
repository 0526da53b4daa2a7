import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/**
 * Starts the MIDlet with MicroEmulator's headless runner, as the host does, and fires the size
 * form's OK the way the window's soft key hands it on.
 */
final class Host {
	static final File MAP = new File(System.getProperty("user.home"), ".microemulator/filesystem/E:/map01.lvl");
	static Form form;
	static Command ok;

	static void start() throws Exception {
		MAP.getParentFile().mkdirs();
		MAP.delete();
		Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "TMapEditor"});
		form = (Form) await(Form.class, null);
		for (int i = 0; ok == null && i < 200; i++, Thread.sleep(25)) {
			for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
				if (((SoftButton) button).getCommand() != null) ok = ((SoftButton) button).getCommand();
			}
		}
	}

	static Displayable current() {
		return Display.getDisplay(TMapEditor.instance).getCurrent();
	}

	/** Waits until the host shows a displayable of the type, other than the one given. */
	static Displayable await(Class<?> type, Displayable old) throws InterruptedException {
		for (int i = 0; i < 200; i++, Thread.sleep(25)) {
			Displayable shown = TMapEditor.instance == null ? null : current();
			if (type.isInstance(shown) && shown != old) return shown;
		}
		throw new AssertionError("the host shows no new " + type.getName());
	}

	static void pressOk(String width, String height) {
		((TextField) form.get(0)).setString(width);
		((TextField) form.get(1)).setString(height);
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(ok, form);
	}

	interface Step {
		void run() throws Exception;
	}

	/**
	 * Runs the step on the host's event thread, between two of the frames that the editor's paint
	 * loop asks the host for, so the step's own frames are the only ones while its keys are held.
	 */
	static void serially(Step step) throws Exception {
		final Throwable[] failure = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(TMapEditor.instance).callSerially(() -> {
			try {
				step.run();
			} catch (Throwable e) {
				failure[0] = e;
			} finally {
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the host ran no step");
		if (failure[0] instanceof Error) throw (Error) failure[0];
		if (failure[0] != null) throw (Exception) failure[0];
	}

	static MapCanvas openEditor() throws InterruptedException {
		Displayable old = current();
		pressOk("12", "10");
		return (MapCanvas) await(MapCanvas.class, old);
	}
}
