/*
 * Checks the generated resource data against the tables that name and size it, and checks that the
 * game's readers accept it. The first test opens each listed id through ResourceLoader and counts
 * its bytes. The second test runs the palette, sprite, animation, sheet, image, font, string and
 * sound readers over one loader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The generated data (data/make_data.py) against the resource table and the code's readers. */
public class ResourceTableTest {

    @Test
    public void everyListedResourceExistsWithItsSize() throws IOException {
        // names and sizes are parallel arrays indexed by resource id.
        assertEquals(Measurable.names.length, Measurable.sizes.length);
        for (int id = 0; id < Measurable.names.length; id++) {
            // A null name marks an id with no data, and its listed size must be 0.
            if (Measurable.names[id] == null) {
                assertEquals("unused id " + id, 0, Measurable.sizes[id]);
                continue;
            }
            InputStream in = new ResourceLoader().openResourceStream(id);
            assertNotNull(Measurable.names[id], in);
            int size = 0;
            // The stream is read byte by byte to the end, so size is the exact byte count.
            while (in.read() != -1) {
                size++;
            }
            in.close();
            assertEquals(Measurable.names[id], Measurable.sizes[id], size);
        }
    }

    @Test
    public void readersAcceptTheData() {
        TestDevice.init();
        // Image.createImage(name) needs a running MIDlet here, so images are decoded from the stream.
        ResourceLoader loader = new ResourceLoader() {
            // Returning null on a failed read lets the assertNotNull below report the resource by
            // name.
            public Image loadImage(int id) {
                try {
                    return Image.createImage(openResourceStream(id));
                } catch (IOException e) {
                    return null;
                }
            }
        };
        // These loaders report success as a boolean instead of throwing.
        assertTrue(SpriteAnimData.loadPalette(loader));
        assertTrue(SpriteAnimData.loadSpriteRects(loader));
        assertTrue(SpriteAnimData.loadAnimData(loader));
        assertEquals(45, Lifecycle.resourceIds.length);
        // Each of the 45 slots names a sprite sheet id, and each sheet must load.
        for (int slot = 0; slot < 45; slot++) {
            assertTrue("sheet " + Lifecycle.resourceIds[slot], SpriteAnimData.loadImage(loader, Lifecycle.resourceIds[slot]));
        }
        for (int id = 0; id < Measurable.names.length; id++) {
            if (Measurable.names[id] != null && Measurable.names[id].endsWith(".png")) {
                assertNotNull(Measurable.names[id], loader.loadImage(id));
            }
        }
        for (int i = 0; i < ResourceIds.dataIds.length; i++) {
            // Each data id must combine into a Font when it is given no existing font.
            assertTrue(Display.combine(null, loader.readResource(ResourceIds.dataIds[i])) instanceof Font);
        }
        // Resource 116 holds the language count. Each language's strings then sit at 104 plus its
        // index.
        int languages = Display.readLanguageCount(loader.readResource(116));
        assertEquals(2, languages);
        for (int lang = 0; lang < languages; lang++) {
            String[] texts = Display.putStrings(lang, loader.readResource(104 + lang));
            // Entry 117 is the same label in both languages, which shows that the tables line up.
            assertEquals(lang == 0 ? "Locked" : "Ferme", texts[117]);
            assertTrue(texts.length > 256);
        }
        // A slot holding -1 has no sound. Every other slot's bytes, loaded by the slot index, must
        // start with 'R'.
        for (int id = 0; id < Feature.SOUNDS.length; id++) {
            if (Feature.SOUNDS[id] != -1) {
                assertEquals('R', loader.load(id)[0]);
            }
        }
    }
}
