/*
 * Loads a binary layout of screen groups and draws one group per call, animating the corner points
 * of its quads from keyframes. readLayout fills flat short arrays for items, vertices, keyframes
 * and display entries, plus per-group start tables with one extra end slot, so group g spans
 * starts[g] up to starts[g+1]. draw first rebuilds that group's transformedVertices for the given
 * frame time, then walks the display list and the vertex list in step, taking one or two corner
 * vertices per quad depending on its type. Each quad then goes to color, image, sprite, skin or
 * text drawing. Images show only after loadImage, animators are handed out in draw order and
 * rewound by updateAnimators, and advance drives the clock behind scrolling text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class LayoutManager 
{
    /**
     * Stored as red, green, blue triples, so color index n uses elements 3n, 3n+1 and 3n+2.
     */
    private int[] colors;               // Color table
    /**
     * Parallel to images: slot i holds the id that loadImage and unloadImage match against, and
     * images[i] stays null until that id is loaded.
     */
    private int[] imageIds;             // Image keys
    private Image[] images;             // Image table
    /**
     * Fixed pool of eight, created at the end of readLayout and reused each frame by sprite quads.
     */
    private Animation[] animators;
    /**
     * Next animator to give to a sprite quad during draw; updateAnimators sets it back to 0, so at
     * most eight sprite quads can be drawn between those calls.
     */
    private int animIndex;
   
    /**
     * Three shorts per item, so a group's item walk always steps by three.
     */
    private short[] itemData;             // Item data (start time, item type, item data)
    private short[] vertices;           // Vertex data (x, y, relative x, relative y)
    /**
     * Same layout and length as vertices; interpolateVertices rewrites only the current group's
     * range before each draw.
     */
    private short[] transformedVertices;    // Same as above but after applying animations
    /**
     * Three shorts per keyframe: the first packs the vertex component index in its low 14 bits and
     * the easing mode in its top two bits.
     */
    private short[] keyframes;          // Keyframes (easing and vertex index, time, value)
    private short[] displayList;        // Quad data (quad type, quad data)
    /**
     * Each start table has groups + 1 entries; the last holds the total, so group g ends where g +
     * 1 starts.
     */
    private short[] itemStarts;         // Item data start positions
    private short[] vertexStarts;       // Vertex data start positions
    private short[] keyframeStarts;     // Keyframes start positions
    private short[] displayStarts;      // Quad data start positions
    private SceneInput renderer;
    private ResourceLoader imageSource;
    /**
     * Must be set through setSkin before draw meets quad types 1, 2, 5, 6 or 11, which all call
     * into it.
     */
    private AbstractScene skin;
    /**
     * 16.16 fixed-point clock; drawTextScrolling uses its integer part as the scroll offset.
     */
    private int elapsed;
    /**
     * Countdown that advance uses up before elapsed starts growing; reset sets it back to 500.
     */
    private int warmup;

    
    /**
     * Parses the whole layout at once; a read failure is passed to GameCanvas.assertTrue with a
     * false condition instead of being thrown to the caller.
     */
    public LayoutManager(DataInputStream in, SceneInput renderer, ResourceLoader imageSource) 
    {
        this.renderer = renderer;
        this.imageSource = imageSource;
        
        try 
        {
            readLayout(in);
        } 
        catch (IOException e) 
        {
            GameCanvas.assertTrue(false, "Failed to load layout data");
        }
    }

    
    /**
     * Reads a header, then each group's items, vertices, keyframes and quads in that order,
     * appending to shared arrays while recording where each group starts. The stream must follow
     * this order exactly, because nothing in it marks where a section ends.
     */
    private final void readLayout(DataInputStream in) throws IOException 
    {
        int quadCount, groupItems, count, j;
        // Read with signed readByte, like the other byte counts here, so a value fits only in 0 to
        // 127.
        byte groups = in.readByte();
        
        // The stored count is of colors; each color takes three unsigned bytes, so 2 colors read 6
        // values.
        int colorCount = in.readByte() * 3;
        colors = new int[colorCount];
        for (int i = 0; i < colorCount; i++)
            colors[i] = in.readUnsignedByte();
        
        // Image ids come through readShortSafe, so an id that fails to read becomes -1.
        byte imageCount = in.readByte();
        imageIds = new int[imageCount];
        images = new Image[imageCount];
        for(int i = 0; i < imageCount; i++)
            imageIds[i] = readShortSafe(in);
        
        // Totals across all groups, counted in shorts rather than in records: vertexCount is four
        // times the number of vertices and keyframeCount is three times the number of keyframes.
        int entityCount = in.readShort();
        int vertexCount = in.readShort();
        int keyframeCount = in.readShort();
        int itemCount = in.readShort();

        // One extra slot per table for the end position written after the loop.
        itemStarts = new short[groups + 1];
        vertexStarts = new short[groups + 1];
        keyframeStarts = new short[groups + 1];
        displayStarts = new short[groups + 1];
        itemData = new short[itemCount];
        displayList = new short[entityCount];
        vertices = new short[vertexCount];
        transformedVertices = new short[vertexCount];
        keyframes = new short[keyframeCount];
        
        short itemPos = 0;
        short quadPos = 0;
        short vertexPos = 0;
        short keyframePos = 0;

        // Each start is recorded before the group's data is appended, so it points at the group's
        // first short in each array.
        for(int i = 0; i < groups; i++)
        {
            itemStarts[i] = itemPos;
            vertexStarts[i] = vertexPos;
            keyframeStarts[i] = keyframePos;
            displayStarts[i] = quadPos;
            
            // quadCount is read here but used only after the items, vertices and keyframes that
            // follow it in the stream.
            quadCount = in.readByte();  // Read quad and item count
            groupItems = in.readByte();
            
            
            
            for (j = 0; j < groupItems; j++)
            {
                // Item record: time as a short, then type and value as signed bytes widened into
                // shorts.
                itemData[itemPos++] = in.readShort();
                itemData[itemPos++] = in.readByte();
                itemData[itemPos++] = in.readByte();
            }
            
            count = in.readByte();
            
            for (j = 0; j < count; j++)
            {
                // Vertex record: x and y offsets, then two fractions out of 255 of the screen
                // width and height, read as unsigned bytes so they range from 0 to 255.
                vertices[vertexPos++] = in.readShort();
                vertices[vertexPos++] = in.readShort();
                vertices[vertexPos++] = (short) in.readUnsignedByte();
                vertices[vertexPos++] = (short) in.readUnsignedByte();
            }
            
            count = in.readShort();
            
            for (j = 0; j < count; j++)
            {
                // The easing byte is shifted into bits 14 and 15 of the first short; for vertex
                // index 5 with easing 2 this gives 5 | 32768, which interpolateVertices later
                // splits with >> 14 & 3 and & 0x3FFF.
                keyframes[keyframePos] = in.readShort();
                keyframes[keyframePos++] |= in.readByte() << 14;
                keyframes[keyframePos++] = in.readShort();
                keyframes[keyframePos++] = in.readShort();
            }
            
            // Each quad stores its type, then a payload whose length depends on the type: 1 short
            // for types 0 to 3 and 8, 3 for 4 and 5, 4 for 6 and 7, 5 for 9 and 10, and 2 for 11.
            // draw consumes exactly these lengths, so the two switches must change together.
            for (j = 0; j < quadCount; j++)
            {
                // Read quad type
                
                final int type = displayList[quadPos++] = in.readByte();
               
                switch (type)
                {
                    case 0: // Color quad
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        break;
                        
                    case 1: // Layer quad
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        break;
                        
                    case 2: // Skin image quad
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        break;
                        
                    case 3: // Sprite quad
                        // readShortSafe turns a failed read into -1 and parsing continues.
                        displayList[quadPos++] = readShortSafe(in);
                        break;
                        
                    case 4: // Text id quad
                        displayList[quadPos++] = readShortSafe(in);
                        displayList[quadPos++] = in.readShort();
                        displayList[quadPos++] = in.readShort();
                        break;
                        
                    case 5: // Skin text quad
                        displayList[quadPos++] = in.readShort();
                        displayList[quadPos++] = in.readShort();
                        displayList[quadPos++] = readShortSafe(in);
                        break;
                        
                    case 6: // String quad
                        displayList[quadPos++] = in.readShort();
                        displayList[quadPos++] = in.readShort();
                        displayList[quadPos++] = readShortSafe(in);
                        displayList[quadPos++] = in.readByte();
                        break;
                        
                    case 7: // Renderer string quad
                        displayList[quadPos++] = readShortSafe(in);
                        displayList[quadPos++] = in.readShort();
                        displayList[quadPos++] = readShortSafe(in);
                        displayList[quadPos++] = in.readByte();
                        break;
                        
                    case 8: // Image quad
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        break;
                        
                    case 9: // Tiled image quad
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        break;
                        
                    case 10:    // Image region quad
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        break;
                        
                    case 11:    // Item image
                        displayList[quadPos++] = readShortSafe(in);
                        displayList[quadPos++] = (short) in.readUnsignedByte();
                        break;
                        
                    default:
                        GameCanvas.assertTrue(false, "Unknown entity type");
                }
            }
        }
        
        // Store final positions in buffers
        
        itemStarts[groups] = itemPos;
        // The final slot closes the last group's range for every start table.
        vertexStarts[groups] = vertexPos;
        keyframeStarts[groups] = keyframePos;
        displayStarts[groups] = quadPos;
        
        // Only the vertex, keyframe and display positions are compared with the declared totals
        // here.
        GameCanvas.assertTrue(vertexPos == vertices.length, "Incorrect vertex list length");
        GameCanvas.assertTrue(keyframePos == keyframes.length, "Incorrect keyframe array length");
        GameCanvas.assertTrue(quadPos == displayList.length, "Incorrect display list length");
        
        animators = new Animation[8];
        
        for (int i = 0; i < animators.length; i++)
            animators[i] = new Animation();
    }
    
    /**
     * Returns -1 on an IOException instead of throwing, so the caller keeps going with that value
     * in place of the short.
     */
    private final short readShortSafe(DataInputStream in)
    {
        try
        {
            return in.readShort();
        }
        catch (IOException e)
        {  
            return -1;
        }
    }
    
    public void setSkin(AbstractScene skin)
    {
        this.skin = skin;
    }
    
    /**
     * Counts only type 0 items in the group, in stored order, and returns the time of the one at
     * position index; with type 0 times 10, 40 and 90, index 1 returns 40.
     */
    public int getMenuItemTime(int group, int index)
    {
        final int startPos = itemStarts[group];
        final int endPos = itemStarts[group + 1];
        
        // Loop through all the items in current group
        
        // Keep reading until we arrive at the Nth item
        
        for (int i = startPos, j = 0; i < endPos; )
        {
            final int time = itemData[i++];
            final int type = itemData[i++];
            final int itemIndex = itemData[i++];
            
            if (type == 0)
            {
                if (j == index)
                    return time;
                
                j++;
            }
        }
        
        // Reached when the group has no more than index type 0 items; the caller then gets 0.
        GameCanvas.logWarning("Invalid menu item index requested in LayoutManager.getMenuItemTime().");
        
        return 0;
    }
    
    
    /**
     * Scans the group's type 1 items for a value equal to id and returns the first match's time,
     * or -1 if none matches.
     */
    public int getItemTimeForId(int group, int id)
    {
        final int startPos = itemStarts[group];
        final int endPos = itemStarts[group + 1];
        
        // Loop through all the items in current group
        
        // Return the time of the item with the given id
        
        for (int i = startPos; i < endPos; )
        {
            final int time = itemData[i++];
            final int type = itemData[i++];
            final int itemId = itemData[i++];
            
            if (type == 1)
            {
                if (itemId == id)
                    return time;
            }
        }
        
        return -1;
    }
    
    /**
     * Returns the time of the first type 2 item, in stored order, whose time is not below target;
     * with type 2 times 100, 300 and 500 and target 250 it returns 300, and -1 if none qualifies.
     */
    public int findItemAtLeast(int group, int target)
    {
        final int startPos = itemStarts[group];
        final int endPos = itemStarts[group + 1];
        
        // Loop through all the items in current group
        
        // Find the first type 2 item whose time is at least the target time
        for (int i = startPos; i < endPos; )
        {
            final int time = itemData[i++];
            final int type = itemData[i++];
            final int value = itemData[i++];

            if (type == 2)
            {
                // An earlier item is skipped only for this test; the scan goes on to the rest of
                // the group.
                if (time < target)
                    continue;
                
                return time;
            }
        }
        
        return -1;    
    }    
    
    
    /**
     * Call before advance so the scroll clock starts at zero after the warmup delay.
     */
    public void reset()
    {
        elapsed = 0;
        warmup = 500;
    }
    
    /**
     * While warmup is positive, inc only counts it down; with inc 100 the first five calls bring
     * 500 to 0 and the sixth starts adding to elapsed. Warmup may go below zero and then stays
     * inactive.
     */
    public void advance(int inc)
    {
        if (warmup > 0)
        {    
            warmup -= inc;
            return;
        }
        
        // Increase fraction by the FIXED point equivalent of inc (16 precision)
        
        elapsed += FixedMath.mul(inc << 16, 1092);
    }
    
    /**
     * Steps every animator by inc, then rewinds animIndex so the next draw reuses the pool from
     * its first slot.
     */
    public void updateAnimators(int inc)
    {
        final Animation[] anims = animators;
        
        for (int i = 0; i < anims.length; i++)
            anims[i].update(inc);
        
        animIndex = 0;
    }
    
    /**
     * Puts every animator back to setAnimation(0, 16) and hides it, whether or not a sprite quad
     * used it.
     */
    public void resetAnimators()
    {
        final Animation[] anims = animators;
        
        for (int i = 0; i < anims.length; i++)
        {
            anims[i].setAnimation(0, 16);
            anims[i].setVisible(false);
        }
    }
    
    
    // Generate vertex data for this drawing pass by interpolating keyframes
    private void interpolateVertices(int group, int frameTime)
    {
        // Rebuilds the group's animated vertex values for frameTime. The base values are copied
        // first, then each keyframe track changes only the components it names; keyframes for one
        // component must be consecutive, since a change of index starts a new track.
        final int vertStart = vertexStarts[group];
        final int vertEnd = vertexStarts[group + 1];
        final int vertexCount = vertEnd - vertStart;
        
        // Copy vertex buffer into transformed buffer and process from there
        System.arraycopy(vertices, vertStart, transformedVertices, vertStart, vertexCount);
        
        // The index in each keyframe counts shorts from the group's first vertex short, so it
        // selects one field (x, y or a fraction) rather than a whole vertex.
        final short[] output = transformedVertices;
        final short[] keyframe = keyframes;
        
        int keyPos = keyframeStarts[group];
        int keyEnd = keyframeStarts[group + 1];
        
        // prevIndex -1 means no track has started yet, which keeps the close-off step from writing
        // before the first keyframe.
        int prevIndex = -1, prevTime = 0;
        short prevValue = -1;
        
        while (keyPos < keyEnd)
        {
            // Parse values from buffer
            
            final short packed = keyframe[keyPos++];
            // packed is a sign-extended short, so & 3 is needed: easing 2 stored as 32768 reads
            // back as -32768, and -32768 >> 14 & 3 gives 2.
            final int easing = (packed >> 14) & 3;
            final int vertIndex = packed & 0x00003FFF;
            final int time = keyframe[keyPos++];
            final int value = keyframe[keyPos++];
            
            // Resets on transition, cut off any values still going on
            if (vertIndex != prevIndex && prevTime < frameTime && prevIndex != -1)
                output[vertStart + prevIndex] = prevValue;

            // (Re)initialize if we have a new index
            if (vertIndex != prevIndex)
            {
                // A new track interpolates from time 0 and the component's base value, so for base
                // 10 and a first keyframe (time 100, value 50, linear), frame 40 gives (60 × 10 +
                // 40 × 50) / 100 = 26.
                prevTime = 0;
                prevValue = output[vertStart + vertIndex];
            }
            
            // An exact hit on a keyframe time takes that value with no easing.
            if (time == frameTime)
            {
                output[vertStart + vertIndex] = (short) value;
            }
            // If the frame time is between nodes, change value
            else if (prevTime < frameTime && time > frameTime)
            {
                // The easing bits of the later keyframe choose how the segment leading into it is
                // filled; mode 0 holds the earlier value until the keyframe time.
                switch (easing)
                {
                    case 0: // None
                        output[vertStart + vertIndex] = prevValue;
                        break;
                    case 1: // Linear
                        output[vertStart + vertIndex] = interpolateLinear(frameTime, prevTime, prevValue, time, value);
                        break;
                    case 2: // Eased
                        output[vertStart + vertIndex] = interpolateEased(frameTime, prevTime, prevValue, time, value);
                        break;
                }
            }
            
            // Each keyframe becomes the start point of the next segment in the same track.
            prevIndex = vertIndex;
            prevTime = time;
            prevValue = (short) value;
        }
        
        // Make sure vertex keeps its last value if there's a trail
        if (prevTime < frameTime && prevIndex != -1)
            output[vertStart + prevIndex] = prevValue;
    }
    
    // Linear interpolation
    private short interpolateLinear(int t, int startTime, int startValue, int endTime, int endValue)
    {
        // Integer blend of the two end values weighted by time; draw only calls it with startTime
        // < t < endTime, so delta is always positive. Times 0 and 100 with values 10 and 50 at t
        // 40 give 26.
        final int delta = endTime - startTime;
        final int offset = t - startTime;
        return (short) (((delta - offset) * startValue + offset * endValue) / delta);
    }
    
    // Eased interpolation in 16.16 fixed point
    private short interpolateEased(int t, int startTime, int startValue, int endTime, int endValue)
    {
        // The three times go into FixedMath.smoothStep as 16.16 values, and its result is used as
        // the weight of endValue out of 65536, with 65536 minus it weighting startValue.
        final int x = FixedMath.smoothStep(startTime << 16, endTime << 16, t << 16);
        return (short) (((65536 - x) * startValue + x * endValue) >> 16);
    }
    
    // Offset by a fraction (out of 255) of size
    private static int resolveX(int offset, int fraction, int size)
    {
        // The fraction is out of 255 of size, so fraction 255 adds the full size; offset 5,
        // fraction 128 and size 240 give 5 + 30720 / 255 = 125.
        return offset + size * fraction / 255;
    }
    
    
    private static int resolveY(int offset, int fraction, int size)
    {
        // Same formula as resolveX, applied to the height.
        return offset + size * fraction / 255;
    }
    
    /**
     * Loads the first slot whose id matches and is still empty, then returns; a slot already
     * loaded is left alone. If every attempt fails the slot stays null, and the image draw methods
     * skip null slots.
     */
    public void loadImage(int id)
    {
        final Image[] imageBuffer = images;
        final int[] ids = imageIds;
        
        for (int i = 0, length = ids.length; i < length; i++)
        {
            if (ids[i] == id && imageBuffer[i] == null)
            {
                Image image = null;
                
                // Three attempts; after each null result it asks for garbage collection, yields
                // and sleeps 50 ms before trying again.
                for (int retries = 3; retries > 0; retries--)
                {
                    image = imageSource.loadImage(ids[i]);
                    
                    if (image != null)
                    {
                        imageBuffer[i] = image;
                        return;
                    }
                    
                    // On error we run garbage collection if it can help in freeing some memory
                      
                    System.gc();

                    // Did nothing? Lay down and wait a bit..
                    Thread.yield();

                    try
                    {
                        // An interruption only cuts the pause short; the retry loop goes on.
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
    }
    
    public void unloadImage(int id)
    {
        // Clears every slot with this id, so the next loadImage for it reads it again.
        for (int i = 0; i < imageIds.length; i++)
        {
            if (imageIds[i] == id && images[i] != null)
            {
                // Tag it for GC (there should be no references left..)
                images[i] = null;
            }
        }
    }
    
    
    /**
     * Tells draw how many corner vertices each quad type takes: group 1 types read one (top-left
     * only), group 2 types read two (top-left and bottom-right). The file must store vertices in
     * display-list order with these counts, since draw walks both lists in step.
     */
    private final static int[] typeGroups = new int[12];
    
    static
    {
        typeGroups[2] = 1;
        typeGroups[8] = 1;
        typeGroups[10] = 1;
        
        typeGroups[3] = 1;
        typeGroups[4] = 1;
        typeGroups[5] = 1;
        
        typeGroups[1] = 2;
        typeGroups[0] = 2;
        typeGroups[7] = 2;
        typeGroups[6] = 2;
        typeGroups[9] = 2;
        typeGroups[11] = 2;
    }
    
    /**
     * type must lie in 0 to 11, the range typeGroups covers.
     */
    private final static int getTypeGroup(int type)
    {
        return typeGroups[type];
    }
    
    /**
     * When false, draw skips image region quads in group 1 whose left edge lies in the left
     * quarter of the screen.
     */
    private boolean showAll = true;
    
    public void setShowAll(boolean value)
    {
        showAll = value;
    }
    
    
    // Draw operations that don't need skin specific colors
    public void draw(Graphics graphics, int group, int screenOriginX, int screenOriginY, 
                        int screenWidth, int screenHeight, int frameTime)
    {
        // Vertices are interpolated first, so every quad below reads positions for this frameTime.
        interpolateVertices(group, frameTime);
        
        final AbstractScene skin = this.skin;
        final short[] entities = displayList;
        final short[] transformed = transformedVertices;
        
        // quadRight and quadBottom keep the last two-vertex quad's values for one-vertex types,
        // which never read them.
        int quadLeft, quadTop, quadRight = 0, quadBottom = 0;
        
        int vertPos = vertexStarts[group];
        int quadPos = displayStarts[group];
        int quadEnd = displayStarts[group + 1];
        
        final Animation[] anims = animators;
        
        // vertPos and quadPos advance together: every quad consumes its corner vertices and its
        // whole payload, even when it draws nothing, so the next quad starts in the right place.
        while (quadPos < quadEnd)
        {
            short type = entities[quadPos++];

            // Read top left vertex
            
            if (getTypeGroup(type) == 1)
            {
                final short x1 = transformed[vertPos++];
                final short y1 = transformed[vertPos++];

                // Screen position is the origin plus the vertex offset plus its fraction of the
                // screen size, so a quad can be pinned to any point of the screen edges.
                quadLeft = screenOriginX + resolveX(x1, transformed[vertPos++], screenWidth);
                quadTop = screenOriginY + resolveY(y1, transformed[vertPos++], screenHeight);
            }
            else
            {
                // Read top left and bottom right vertex
                
                final short x1 = transformed[vertPos++];
                final short y1 = transformed[vertPos++];

                quadLeft = screenOriginX + resolveX(x1, transformed[vertPos++], screenWidth);
                quadTop = screenOriginY + resolveY(y1, transformed[vertPos++], screenHeight);

                // The second vertex gives the bottom-right corner used by rectangles, tiling, text
                // boxes and item centring.
                final short x2 = transformed[vertPos++];
                final short y2 = transformed[vertPos++];

                quadRight = screenOriginX + resolveX(x2, transformed[vertPos++], screenWidth);
                quadBottom = screenOriginY + resolveY(y2, transformed[vertPos++], screenHeight);
            }
            
            switch (type)
            {
                case 0: // Color quad
                    
                    // The stored value is a color index, multiplied by three inside drawColorRect.
                    drawColorRect(graphics, quadLeft, quadTop, quadRight, quadBottom, entities[quadPos++]);
                    break;
                    
                case 1: // Layer quad
                    
                    skin.drawLayer(graphics, entities[quadPos++], quadLeft, quadTop, quadRight, quadBottom);
                    break;
                    
                case 2: // Skin image quad
                    
                    skin.drawAt(graphics, entities[quadPos++], quadLeft, quadTop);
                    break;
                
                case 3: // Sprite quad
                    
                    // Each sprite quad takes the next animator in the pool and sets it from the
                    // stored id with the mode value 4.
                    anims[animIndex].setAnimation(entities[quadPos++], 4);
                    anims[animIndex++].draw(graphics, quadLeft, quadTop);
                    break;
                    
                case 4: // Text id quad
                    
                    // The three payload values are read by offset, the third going before the
                    // second, and quadPos then skips all three.
                    renderer.drawText(entities[quadPos], entities[quadPos + 2], quadLeft, quadTop, entities[quadPos + 1]);
                    quadPos += 3;
                    break;
                    
                case 5: // Skin text quad
                    
                    // The first value picks the skin's text, passed with the other two values in
                    // the same swapped order as type 4.
                    renderer.drawTextBuffer(skin.getItemText(entities[quadPos]), entities[quadPos + 2], quadLeft, quadTop, entities[quadPos + 1]);
                    quadPos += 3;
                    break;
                    
                case 6: // String quad
                    
                    // Java evaluates arguments left to right, so the four increments read the
                    // payload in stored order: text index, anchor, font id and max.
                    drawTextAligned(graphics, skin.getItemText(entities[quadPos++]), entities[quadPos++], entities[quadPos++], entities[quadPos++], quadLeft, quadTop, quadRight, quadBottom);
                    break;
                    
                case 7: // Renderer string quad
                    
                    drawTextAligned(graphics, renderer.getText(entities[quadPos++]), entities[quadPos++], entities[quadPos++], entities[quadPos++], quadLeft, quadTop, quadRight, quadBottom);
                    break;
                    
                case 8: // Image quad
                    
                    drawImage(graphics, quadLeft, quadTop, entities[quadPos++]);
                    break;
                    
                case 9: // Tiled image quad: id, x1, y1, x2, y2
                    
                    drawTiledImage(graphics, quadLeft, quadTop, quadRight, quadBottom, entities[quadPos], entities[quadPos + 1], entities[quadPos + 2], entities[quadPos + 3], entities[quadPos + 4]);
                    quadPos += 5;
                    break;
                    
                case 10:    // Image region quad
                    
                    // With screenWidth 240 the threshold is 60; skipping still moves quadPos past
                    // the five payload values, and the corners were already read above.
                    if (group == 1 && !showAll && quadLeft < (screenWidth >> 2))
                    {
                        quadPos += 5;
                        continue;
                    }
                    
                    // Arguments are evaluated left to right, giving image index, then source x1,
                    // y1, x2 and y2.
                    drawImageRegion(graphics, quadLeft, quadTop, entities[quadPos++], entities[quadPos++], entities[quadPos++], entities[quadPos++], entities[quadPos++]);
                    break;
                    
                case 11:    // Item image
                    
                    // A frame of -1 from the skin means nothing is drawn, but quadPos still moves
                    // past both values.
                    int frame = skin.getItemFrame(entities[quadPos + 1]);

                    if (frame != -1)
                        drawItem(graphics, entities[quadPos], quadLeft, quadTop, quadRight - quadLeft, quadBottom - quadTop, frame);

                    quadPos += 2;
                    break;
            }
        }
    }
    
    private void drawColorRect(Graphics graphics, int x1, int y1, int x2, int y2, int colorIndex)
    {
        // Index 2 selects elements 6, 7 and 8 of the color table.
        colorIndex *= 3;
        final int[] colors = this.colors;
        graphics.setColor(colors[colorIndex], colors[colorIndex + 1], colors[colorIndex + 2]);
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }
    
    
    private void drawImage(Graphics graphics, int x, int y, int imageIndex)
    {
        // An image that is not loaded is skipped without any error, so image quads just stay blank
        // until loadImage succeeds.
        final Image image = images[imageIndex];
        
        if (image == null)
            return;

        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
  
    private void drawImageRegion(Graphics graphics, int x, int y, int imageIndex, int x1, int y1, int x2, int y2)
    {
        final Image image = images[imageIndex];
        
        if (image == null)
            return;

        // The source rectangle runs from (x1, y1) up to (x2, y2) inside the image and must not be
        // empty or reversed.
        GameCanvas.assertTrue(x1 >= 0 && x2 <= image.getWidth() && y1 >= 0 && y2 <= image.getHeight(), "image region out of bounds");
        GameCanvas.assertTrue(x1 < x2 && y1 < y2, "image region inverted");
        graphics.drawRegion(image, x1, y1, x2 - x1, y2 - y1, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
 
    private void drawTiledImage(Graphics g, int x1, int y1, int x2, int y2, int imageIndex, int x3, int y3, int x4, int y4)
    { 
        // Tiles the source rectangle (x3, y3) to (x4, y4) across the quad, with the quad as the
        // clip so edge tiles are cut off.
        final Image image = images[imageIndex];
        
        if (image == null)
            return;
        
        // Record current clip
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        int tileW = x4 - x3;
        int tileH = y4 - y3;
        
        // Set clip to tiling area
        g.setClip(x1, y1, x2 - x1, y2 - y1);
        
        // Tiles start at the quad's top-left; a 100 pixel wide quad with 32 pixel tiles draws
        // columns at 0, 32, 64 and 96, and the last shows only 4 pixels.
        for (int m = y1; m < y2; m += tileH)
            for (int n = x1; n < x2; n += tileW)
                g.drawRegion(image, x3, y3, tileW, tileH, Sprite.TRANS_NONE, n, m, Graphics.TOP | Graphics.LEFT);
        
        // Restore old clip
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    
    // Draws part frame of sprite frame id, placed by its own offsets around the quad's centre
    private void drawItem(Graphics graphics, int id, int x, int y, int width, int height, int frame)
    {
        // width >> 1 and height >> 1 find the quad's centre; x 10 and width 41 give 30.
        SpriteAnimData.drawFrame(graphics, id, frame, x + (width >> 1), y + (height >> 1));
    }
    

    private void drawTextAligned(Graphics graphics, TextBuffer text, int anchor, int fontId, int max, int clipLeft, int clipTop, int clipRight, int clipBottom)
    { 
        // An empty text draws nothing, so no wrapping or measuring is done for it.
        if (text.length() == 0)
            return;
         
        // A max of 1 means a single line, which scrolls when too wide instead of wrapping.
        if (max == 1)
        {
            drawTextScrolling(graphics, text, fontId, clipLeft, clipTop, clipRight, clipBottom);
            return;
        }
         
        final SceneInput renderer = this.renderer;
        
        // The text is wrapped to the box width, and the returned line count sets the block height
        // as lines times measureId(fontId).
        final int lines = renderer.wrapLines(text, fontId, clipRight - clipLeft);

        // Horizontal alignment
        
        if ((anchor & Graphics.HCENTER) != 0)
            clipLeft += (clipRight - clipLeft) >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            clipLeft = clipRight;

        // Vertical alignment
        
        if ((anchor & Graphics.VCENTER) != 0)
            clipTop += (clipBottom - clipTop - lines * renderer.measureId(fontId)) >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            clipTop = clipBottom - lines * renderer.measureId(fontId);
        
        // The anchor point has been moved to match the requested alignment, and anchor is masked
        // before it is passed on.
        renderer.drawRange(fontId, clipLeft, clipTop, anchor & ~0x32);
    }
        
    
    private void drawTextScrolling(Graphics graphics, TextBuffer text, int fontId, int x1, int y1, int x2, int y2)
    {
        final SceneInput renderer = this.renderer;
        
        // The clip is saved up front because the scrolling branch replaces it.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
         
        int width = renderer.measureBuffer(text, fontId);

        // Horizontal alignment
        if (width < (x2 - x1))
        {
            // Text narrower than the box is centred and does not move.
            renderer.drawTextBuffer(text, fontId, (x1 + x2) / 2, y1, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            // Seamless looping
            width += 30;

            // A 30 pixel gap is added to the period; for text 200 wide the period is 230, and at
            // elapsed >> 16 = 250 the offset is 20.
            final int xAmount = (elapsed >> 16) % width;

            // Clip area
            graphics.setClip(x1, y1, x2 - x1, y2 - y1);        

            // Two copies one period apart: as the first slides off the left, the second fills in
            // behind it, so the loop has no visible jump.
            renderer.drawTextBuffer(text, fontId, x1 - xAmount, y1, Graphics.TOP | Graphics.LEFT);
            renderer.drawTextBuffer(text, fontId, x1 - xAmount + width, y1, Graphics.TOP | Graphics.LEFT);

            // Re-set clip to defaults

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
}
