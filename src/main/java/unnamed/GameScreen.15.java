package unnamed;

public final class GameScreen extends BaseCanvas implements Runnable
{
    protected int[] posY;
    protected byte[] entityFlags;
    protected byte[] entityTypes;
    protected int[] posX;
    protected boolean clearOnDeath;
    private boolean flag;
    private int[] table;
    private int state;
    private int[] slotFlags;
    private int[] slotTimers;
    private int mode;
    private int phase;
    private int step;
    private int total;
    private int extra;
    Sprite[] sprites;
    Sprite[] spriteTemplates;
    int[] groupSizes;
    int[] groupStarts;
    boolean[] slotFlipped;
    int[] slotHealth;
    int[] slotStates;
    int blastKills;
    Sprite specialSprite;
    int stunCount;
    int meleeKills;
    int modeKills;
    boolean stunIgnored;

    protected final void spawnEntity(int tileX, int tileY, int type, int group, int cell){
        int x = 0;
        int y = 0;

        // A tile is 40960 units wide; cells 1-9 pick a point on a 3x3 grid inside it, 0 its centre
        switch(cell){
            case 0: case 5: case 8: case 2:
                x = tileX * 40960 + 20480;
                break;
            case 1: case 4: case 7:
                x = tileX * 40960 + 6826;
                break;
            case 3: case 6: case 9:
                x = tileX * 40960 + 34134;
        }

        switch(cell){
            case 0: case 6: case 5: case 4:
                y = tileY * 40960 + 20480;
                break;
            case 1: case 3: case 2:
                y = tileY * 40960 + 6826;
                break;
            case 7: case 9: case 8:
                y = tileY * 40960 + 34134;
        }

        // Scans only this group's slot range and fills the first free slot, which is one without
        // bit 4 and still at position (0,0); if none is free the spawn is dropped silently.
        for(int index = this.groupStarts[group]; index < this.groupStarts[group] + this.groupSizes[group]; ++index) {
            if (( this.entityFlags[index] & 4) == 0 && this.posX[index] == 0 && this.posY[index] == 0) {
                this.entityTypes[index] = (byte)type;
                this.posX[index] = x;
                this.posY[index] = y;
                byte[] flags =  this.entityFlags;
                flags[index] = (byte)( flags[index] | 16);
                flags =  this.entityFlags;
                // Bit 64 is set for every type except 124.
                flags[index] = (byte)( flags[index] | (type == 124?0:64));
                flags =  this.entityFlags;
                flags[index] = (byte)( flags[index] | 2);
                boolean looping = false;
                int templateIndex = -1;
                Sprite source = null;
                int frame = -1;
                int frameDelay = 0;
                switch(type) {
                    case 81:
                        frameDelay = 25;
                        templateIndex = 2;
                        break;
                    case 122: case 124:
                        looping = true;
                        templateIndex = -2;
                        source = this.specialSprite;
                        frame = 0;
                        frameDelay = 1;
                }

                // Templates are chosen per type: -1 means no sprite is created, -2 uses
                // specialSprite directly, and any other value indexes getTargetValues() to pick a
                // template.
                if (templateIndex != -1){
                    if (templateIndex != -2) {
                        this.sprites[index] = new Sprite(this.spriteTemplates[this.getTargetValues()[templateIndex]], frameDelay, looping);
                    } else {
                        this.sprites[index] = new Sprite(source, frameDelay, looping);
                    }
                    // Types without a listed frame pass -1 here.
                    this.sprites[index].setFrame(frame);
                }
                return;
            }
        }
    }

    protected final boolean applyDamage(int entity, int damage, boolean setFlipped, boolean flipped){
        int slot = indexOf(entity);
        // Slots in state 6 take no damage at all; slots in state 28 or 29 ignore only damage 20
        // and 2.
        if (this.slotStates[slot] != 6 && (this.slotStates[slot] != 29 || (damage != 20 && damage != 2)) && (this.slotStates[slot] != 28 || (damage != 20 && damage != 2))) {
            // Captured before subtracting, so a kill counts as melee only if this hit took the
            // entity from alive to dead.
            boolean wasAlive = this.slotHealth[slot] > 0;
            // Types 26, 88 and 81 never advance kill counters or set flag 1, yet they still die
            // and change state below.
            boolean countsKill = this.entityTypes[entity] != 26 && this.entityTypes[entity] != 88 && this.entityTypes[entity] != 81;
            // Damage 2 removes no health and instead triggers the stun branch below.
            this.slotHealth[slot] = this.slotHealth[slot] - (damage == 2 ? 0 : damage);
            if (damage == 8) {
                // Damage 8 moves type 22 into state 32 for 850 ticks, and only once; every other
                // damage value sets bit 1 of slotFlags.
                if (this.entityTypes[entity] == 22 && this.slotStates[slot] != 32) {
                    this.slotStates[slot] = 32;
                    this.slotTimers[slot] = 850;
                    this.selectAnimFrame(this.slotFlipped[slot], entity, slot);
                }
            } else {
                this.slotFlags[slot] = this.slotFlags[slot] | 1;
            }

            if (setFlipped) {
                // Re-looks up the slot for the same entity, so it always matches slot.
                this.slotFlipped[indexOf(entity)] = flipped;
            }

            if (damage != 2) {
                if (this.slotHealth[slot] <= 0) {
                    if (countsKill) {
                        this.markFlag(1, true);
                        // Damage 10 and 35 both count toward blastKills; flags 5, 7 and 6 are set
                        // once their counter reaches 10, 30 or 100.
                        if (damage != 10 && damage != 35) {
                            if (damage == 8 && wasAlive) {
                                ++this.meleeKills;
                                if (this.meleeKills >= 30) {
                                    this.markFlag(7, true);
                                }
                            } else if (damage == 20 && mode == 3) {
                                ++this.modeKills;
                                if (this.modeKills >= 100) {
                                    this.markFlag(6, true);
                                }
                            }
                        } else {
                            ++this.blastKills;
                            if (this.blastKills >= 10) {
                                this.markFlag(5, true);
                            }
                        }
                    }

                    // Clearing bit 16 undoes the flag spawnEntity sets; state 6 then blocks all
                    // further damage.
                    this.setByteFlag(entity, 16, false);
                    this.slotStates[slot] = 6;
                    this.slotTimers[slot] = 0;
                    if (this.clearOnDeath) {
                        this.clearSlot(entity);
                    }

                    // A dying type 88 gets a fresh looping sprite from template 2 and fires an
                    // effect.
                    if (this.entityTypes[entity] == 88) {
                        this.sprites[entity] = new Sprite(this.spriteTemplates[this.getTargetValues()[2]], 25, true);
                        this.sprites[entity].setFrame(0);
                        this.setPosition(16384, 16384, 500);
                        this.playEffect(4, 3);
                    }

                    return true;
                }
            } else {
                this.slotTimers[slot] = 0;
                this.slotStates[slot] = 28;
                // Stuns always reset the timer and enter state 28, but are counted only when
                // stunIgnored is false.
                if (!this.stunIgnored) {
                    ++this.stunCount;
                    if (this.stunCount >= 10) {
                        this.markFlag(4, true);
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }
}
