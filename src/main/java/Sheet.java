import javax.microedition.lcdui.Image;

/**
 * The images of one sprite set, one a frame in the order the set's data lists them. They are
 * blank placeholders made on the paint side.
 */
public class Sheet
{
    public Sheet(Image frames[])
    {
        // Keeps the caller's array; slots past the last frame stay null.
        this.frames = frames;
    }

    public Image frames[];
}
