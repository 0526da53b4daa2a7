/*
 * Asks for the map width and height on a form, then builds a MapCanvas of that size and shows it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class TMapEditor extends MIDlet implements CommandListener {
	private Display display;
	private MapCanvas mapCanvas;
	private Form form;
	private TextField widthField;
	private TextField heightField;
	private Command okCommand;
	/**
	 * Set in the constructor so other code can reach the running MIDlet.
	 */
	public static TMapEditor instance=null;

	public TMapEditor() {
		instance=this;
		display = Display.getDisplay(this);
		form = new Form("Размер карты");
		okCommand = new Command("OK", Command.OK, 1);
		// Numeric and at most 3 characters, so each size is 0 to 999.
		widthField = new TextField("Ширина карты, клеток:", "", 3, TextField.NUMERIC);
		heightField = new TextField("Высота карты, кеток:", "", 3, TextField.NUMERIC);
		form.append(widthField);
		form.append(heightField);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			// An empty field makes parseInt throw NumberFormatException, and no canvas is created.
			mapCanvas = new MapCanvas(Integer.parseInt(widthField.getString()),Integer.parseInt(heightField.getString()));
			display.setCurrent(mapCanvas);
		}
	}

	public void startApp() {
	}
	public void pauseApp() {
	}
	public void destroyApp(boolean flag) {
		// notifyDestroyed tells the platform the MIDlet has finished.
		System.gc();
		notifyDestroyed();
	}
}
