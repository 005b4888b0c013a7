/** Helpers for the tests: a new game in a room, steps with keys held, actors by type. */
public class Play
{
    static final int FIRE = 1;
    static final int UP = 2;
    static final int DOWN = 4;
    static final int LEFT = 8;
    static final int RIGHT = 0x10;

    static Player player;

    static void start(int room)
    {
        // A fixed seed makes every run of a test see the same random rolls.
        Engine.random.setSeed(7);
        Stage.inputBits = 0;
        Game.newGame();
        // newGame already leaves the player in room 210; any other room is entered directly.
        if(room != 210){
            Game.enterRoom(room, 0);
        }
        player = World.player;
    }

    static void steps(int count, int keys)
    {
        for(int i = 0; i < count; i++){
            // Keys are set before every step, then cleared, so nothing stays held into later
            // calls.
            Stage.inputBits = keys;
            Game.step();
        }
        Stage.inputBits = 0;
    }

    /** The first live actor of category and type. */
    static Actor actor(int category, int type)
    {
        // Actors live in slots 1 to 16; flag 8 marks a live one.
        for(int i = 1; i <= 16; i++){
            Actor actor = (Actor)World.actors[i];
            if((actor.flags & 8) != 0 && actor.category == category && actor.typeIndex == type){
                return actor;
            }
        }
        return null;
    }

    static int count(int category, int type)
    {
        int count = 0;
        for(int i = 1; i <= 16; i++){
            Actor actor = (Actor)World.actors[i];
            if((actor.flags & 8) != 0 && actor.category == category && actor.typeIndex == type){
                count++;
            }
        }
        return count;
    }

    static void place(Sprite sprite, int x, int y)
    {
        // Positions are 8.8 fixed point: 120 px is 120 << 8 = 30720.
        sprite.posX = x << 8;
        sprite.posY = y << 8;
    }

    /** Leaves only this actor live beside the player. */
    static Actor alone(Actor kept)
    {
        for(int i = 1; i <= 16; i++){
            if(World.actors[i] != kept){
                // Clearing all flags drops bit 8, so the actor counts as gone; passing null clears
                // every slot.
                World.actors[i].flags = 0;
            }
        }
        return kept;
    }

    /** Stands the player on the actor for one step. */
    static void touch(Actor actor)
    {
        player.posX = actor.posX;
        player.posY = actor.posY;
        steps(1, 0);
    }

    static int power()
    {
        return Stage.readValue(World.saveData, 2);
    }

    static int room()
    {
        return World.getSaveValue(28);
    }
}
