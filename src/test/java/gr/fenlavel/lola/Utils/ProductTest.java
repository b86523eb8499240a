/*
 * Checks, for each store group key given to Product, the title getGroupTittle returns and the ids
 * getVars lists. It also checks that an unknown key yields a null title and an empty id list. The
 * two int arguments are 0 in every case, so only the key varies.
 */
package gr.fenlavel.lola.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The store groups that UpgradeStickyAdapter's headers branch on, and their product ids. */
public class ProductTest {

    @Test
    public void groupTitlesAreTheOnesTheHeadersMatch() {
        assertEquals("Multiple Photos", new Product("photos", 0, 0).getGroupTittle());
        // For voice, sneak and who only a substring of the title is pinned, so extra words around
        // it still pass; the other four titles must match exactly.
        assertTrue(new Product("voice", 0, 0).getGroupTittle().contains("Voice Chat"));
        assertTrue(new Product("sneak", 0, 0).getGroupTittle().contains("Flash Photos"));
        assertTrue(new Product("who", 0, 0).getGroupTittle().contains("Who Viewed"));
        assertEquals("Premium", new Product("premium", 0, 0).getGroupTittle());
        assertEquals("Video Call", new Product("video", 0, 0).getGroupTittle());
        assertEquals("Premium + Video Call", new Product("premium_plus", 0, 0).getGroupTittle());
    }

    @Test
    public void groupsListTheirProductIdsInShopOrder() {
        // The voice list is compared whole, so both the count of seven ids and their order matter:
        // a reordered or extra id fails here.
        assertEquals(Arrays.asList("gr.fenlavel.lola.voice.five", "gr.fenlavel.lola.voice.ten",
                "gr.fenlavel.lola.voice.twenty", "gr.fenlavel.lola.voice.fifty", "gr.fenlavel.lola.voice.100",
                "gr.fenlavel.lola.voice.200", "gr.fenlavel.lola.voice.unlimited"), new Product("voice", 0, 0).getVars());
        // Only the id at index 6 of the sneak group is checked.
        assertEquals("gr.fenlavel.lola.sneaks.unlimited", new Product("sneak", 0, 0).getVarName(6));
        assertEquals(Arrays.asList("gr.fenlavel.lola.multiple_photos"), new Product("photos", 0, 0).getVars());
        assertEquals(Arrays.asList("gr.fenlavel.lola.who.month"), new Product("who", 0, 0).getVars());
        assertEquals(Arrays.asList("gr.fenlavel.lola.unlimited"), new Product("premium", 0, 0).getVars());
        // video and premium_plus have titles but no ids; getVars must give an empty list rather
        // than null, since isEmpty is called on it.
        assertTrue(new Product("video", 0, 0).getVars().isEmpty());
        assertTrue(new Product("premium_plus", 0, 0).getVars().isEmpty());
    }

    @Test
    public void unknownGroupHasNoTitleAndNoIds() {
        Product other = new Product("gifts", 0, 0);
        // The unknown key still gets a non-null id list, checked on the next line.
        assertEquals(null, other.getGroupTittle());
        assertTrue(other.getVars().isEmpty());
    }
}
