package gr.fenlavel.lola.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LolasTest {

    /** A user may still have the old mood "Sexy": the app shows her as Flirty; other moods stay. */
    @Test
    public void theOldMoodSexyIsFlirty() {
        Lolas lola = new Lolas(RuntimeEnvironment.getApplication());
        lola.setMood("Sexy");
        assertEquals("Flirty", lola.getMood());
        lola.setMood("Curious");
        assertEquals("Curious", lola.getMood());
    }
}
