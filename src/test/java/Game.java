import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless, in this JVM, and drives it with keys as a player does.
 * The game's classes live in the MIDlet class loader, so its state is read and set by reflection.
 */
public class Game
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, L = -6, R = -7, POUND = 35;
	static final int TITLE = 100001, MODES = 100002, MAPS = 100003, PLAY = 200001, PAUSE = 300000;
	static final int SMS = 100008, LOW_BALANCE = 100009, FREE = 100001;

	static MIDlet midlet;
	static Object canvas;

	/** Starts the emulator once per JVM and waits for the title menu. */
	static synchronized void start() throws Exception
	{
		if(midlet == null)
		{
			Headless.main(new String[] { "--rms", "memory", "--appclasspath", "target/classes", "GameMidlet" });
			attach();
		}
	}

	static void attach()
	{
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = get(midlet, "canvas");
		waitFor("title", () -> scene() == TITLE);
	}

	/** Sends one key through the emulator's event queue and waits until the game has handled it. */
	static void key(int... codes)
	{
		for(int code : codes)
		{
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
			onEventThread(() -> { });
		}
	}

	/** Runs r on the emulator's event thread, after the events already queued, and waits for it. */
	static void onEventThread(Runnable r)
	{
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failure = new Throwable[1];
		Display.getDisplay(midlet).callSerially(() -> {
			try
			{
				r.run();
			}
			catch(Throwable t)
			{
				failure[0] = t;
			}
			done.countDown();
		});
		try
		{
			assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
		}
		catch(InterruptedException e)
		{
			throw new RuntimeException(e);
		}
		if(failure[0] instanceof Error)
			throw (Error)failure[0];
		if(failure[0] != null)
			throw new RuntimeException(failure[0]);
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what + " (scene " + scene() + ", ui " + ui() + ")", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void frames(int n)
	{
		sleep(100 * n);
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	static int scene()
	{
		return getInt(canvas, "sceneState");
	}

	static int ui()
	{
		return getInt(canvas, "uiState");
	}

	static void waitScene(int s)
	{
		waitFor("scene " + s, () -> scene() == s);
	}

	static void waitUi(int s)
	{
		waitFor("ui " + s, () -> scene() == PLAY && ui() == s);
	}

	/** From the title: new game in the given mode on map 0, up to free play. */
	static void newGame(int mode)
	{
		key(FIRE);
		waitScene(MODES);
		select(get(canvas, "modeMenu"), mode);
		key(FIRE);
		waitScene(MAPS);
		key(FIRE);
		waitUi(100000);
		key(FIRE);
		waitUi(300007);
		key(R);
		waitUi(FREE);
	}

	/** Moves a menu's selection with UP/DOWN to entry i. */
	static void select(Object menu, int i)
	{
		for(int n = 0; getInt(menu, "current") != i; n++)
		{
			assertTrue("cannot reach entry " + i, n < 10);
			key(DOWN);
		}
	}

	/** Back to the title from play, the pause menu, the map screen or the mode menu. */
	static void toTitle()
	{
		if(scene() == MAPS)
			key(R);
		if(scene() == MODES)
			key(R);
		if(scene() == PLAY)
		{
			set(canvas, "uiState", FREE);
			key(L);
		}
		if(scene() == PAUSE)
		{
			select(get(canvas, "startMenu"), 3);
			key(FIRE);
		}
		waitScene(TITLE);
	}

	/** Moves the cursor with the arrows to the given world point, which must be on the 12-pixel grid. */
	static void cursorTo(int x, int y)
	{
		while(getInt(canvas, "cursorX") < x)
			key(RIGHT);
		while(getInt(canvas, "cursorX") > x)
			key(LEFT);
		while(getInt(canvas, "cursorY") < y)
			key(DOWN);
		while(getInt(canvas, "cursorY") > y)
			key(UP);
	}

	/** Opens the hero menu with the cursor on the hero and picks entry i. */
	static void heroMenu(int i)
	{
		cursorTo(getInt(player(), "posX"), getInt(player(), "posY"));
		key(FIRE);
		assertTrue("hero menu", ui() == 300000);
		select(get(player(), "commandMenu"), i);
		key(FIRE);
	}

	/** Builds a tower of the given type at (x, y) through the hero's build menu; true if it stands. */
	static boolean build(int type, int x, int y)
	{
		int before = vector("towers").size();
		heroMenu(1);
		select(get(player(), "buildMenu"), type);
		key(FIRE);
		if(ui() != 300002)
			return false;
		cursorTo(x, y);
		key(FIRE);
		if(ui() == 300002)
			key(R, R);
		return vector("towers").size() > before;
	}

	/** Ends the pause before the wave and returns its first monster, once it is out. */
	static Object firstMonster()
	{
		set(canvas, "waveCountdown", 1);
		waitFor("a monster", () -> vector("enemies").size() == 1);
		return vector("enemies").elementAt(0);
	}

	/** Presses digits on the phone's keypad. */
	static void dial(String digits)
	{
		for(char c : digits.toCharArray())
			key(c);
	}

	/** Restarts the MIDlet in the same emulator, whose record stores stay. */
	static void restart() throws Exception
	{
		MIDlet old = midlet;
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("restart", () -> MIDletBridge.getCurrentMIDlet() != old);
		attach();
	}

	/** A new object of a game class, made in the game's class loader. */
	static Object create(String name, Object... args)
	{
		for(Constructor<?> c : type(name).getDeclaredConstructors())
		{
			if(c.getParameterCount() == args.length)
			{
				try
				{
					c.setAccessible(true);
					return c.newInstance(args);
				}
				catch(Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	static Object player()
	{
		return get(canvas, "player");
	}

	static Object city()
	{
		return get(canvas, "cityData");
	}

	static Vector vector(String name)
	{
		return (Vector)get(canvas, name);
	}

	static boolean logged(String message)
	{
		Vector log = vector("logMessages");
		return log != null && log.contains(message);
	}

	static Class<?> type(String name)
	{
		try
		{
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		}
		catch(ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	static Field field(Class<?> c, String name)
	{
		for(; c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch(NoSuchFieldException e)
			{
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Reads a field of an object, or a static field when o is a class. */
	static Object get(Object o, String name)
	{
		try
		{
			return o instanceof Class ? field((Class<?>)o, name).get(null) : field(o.getClass(), name).get(o);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object o, String name)
	{
		return ((Integer)get(o, name)).intValue();
	}

	/** Sets a field on the event thread, between two frames. */
	static void set(Object o, String name, Object value)
	{
		onEventThread(() -> put(o, name, value));
	}

	/** Sets a field at once: for objects that no frame touches, or on the event thread. */
	static void put(Object o, String name, Object value)
	{
		try
		{
			if(o instanceof Class)
				field((Class<?>)o, name).set(null, value);
			else
				field(o.getClass(), name).set(o, value);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	static Object call(Object o, String name, Object... args)
	{
		for(Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
		{
			for(Method m : c.getDeclaredMethods())
			{
				if(m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					m.setAccessible(true);
					try
					{
						return m.invoke(o, args);
					}
					catch(Exception e)
					{
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
