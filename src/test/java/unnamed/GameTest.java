package unnamed;

import cyrotor.game.system.Startup;
import harness.MicroEmuRunner;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

/** A test with the game started in the emulator before each test and stopped after it. */
@RunWith(MicroEmuRunner.class)
public abstract class GameTest {
    protected Startup midlet;

    @Before
    public void startGame() throws Exception {
        // Game.start clears the record stores, so no saved slot or flag carries over from an
        // earlier test.
        midlet = Game.start();
    }

    @After
    public void stopGame() throws Exception {
        Game.stop(midlet);
    }

    /** A private field of an object, or a static one of a class. */
    protected static Object get(Object o, String name) {
        try {
            // Passing a Class reads a static field; getDeclaredField only finds fields declared on
            // that exact class, not inherited ones.
            Class<?> type = o instanceof Class ? (Class<?>) o : o.getClass();
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // A static field is read with a null receiver.
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
