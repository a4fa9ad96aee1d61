/*
 * Drives one scripted stage of play as a state machine run by update(). State 0 waits until
 * GameScene.tickCount passes stateEndTime and then moves to nextState; state 1 adds every listed
 * object to the scene; state 2 waits for the blocking ones; state 3 means finished. start() arms
 * the first wait with startDelay. onObjectFinished() counts blocking objects down and, when none
 * remain, removes any non-blocking ones that are still active.
 */
package net.brinevio.radiant.lite;

import mojo.DataReader;
import mojo.ObjectTable;
import mojo.Platform;

/**
 * Scenario container: prepares an optional sprite group, waits for
 * a start delay, then spawns a set of objects; blocking objects keep
 * the trigger running until all of them finish.
 */
public final class ScriptTrigger extends GameObject {

    private SpriteGroup group;
    private int startDelay;
    private int endDelay;
    int[] delays;
    String[] names;
    boolean repeat;
    boolean autoStart;

    private boolean[] blocking;
    private short[] objectIds;

    private int stateEndTime;
    private int state;
    private int nextState;
    private int activeCount;
    private int cachedTotal = -1;

    /**
     * Static, so every trigger shares it; it holds the tick of the most recent spawn by any
     * trigger.
     */
    static int lastTime;

    @Override
    public final void read(DataReader reader) {
        // Stream layout: an optional group, two delays, two flags, pairs of blocking flag and
        // object id, then pairs of byte delay and localized name.
        if (reader.readShort() > 0) {
            this.group = (SpriteGroup) reader.readObject();
        }
        this.startDelay = reader.readShort();
        this.endDelay = reader.readShort();
        this.repeat = reader.readBoolean();
        this.autoStart = reader.readBoolean();
        int b = reader.readShort();
        this.blocking = new boolean[b];
        this.objectIds = new short[b];
        for (int i = 0; i < b; i++) {
            this.blocking[i] = reader.readBoolean();
            this.objectIds[i] = (short) reader.readShort();
        }
        int p = reader.readShort();
        this.delays = new int[p];
        this.names = new String[p];
        for (int j = 0; j < p; j++) {
            this.delays[j] = reader.readByte();
            String name = getLocalized(reader.readAscii());
            this.names[j] = name;
        }
    }

    public final boolean isDone() {
        return this.state == 3;
    }

    @Override
    public final void start() {
        this.activeCount = 0;
        this.state = 0;
        this.nextState = 1;
        this.stateEndTime = GameScene.tickCount + this.startDelay;
        if (this.group != null) {
            // Marks the group's sprite frames visible before the platform collects references.
            this.group.markVisibleFrames();
            Platform.collectReferences();
        }
    }

    @Override
    public final void update() {
        int qtyObjects = 0;
        switch (this.state) {
            case 0:
                if (GameScene.tickCount > this.stateEndTime) {
                    this.state = this.nextState;
                }
                break;
            case 1:
                int k = this.objectIds.length;
                // Hero firing is switched on only when this trigger spawns at least one object.
                GameScene.instance.hero.firing = k > 0;
                while (qtyObjects < k) {
                    boolean flag = this.blocking[qtyObjects];
                    GameObject obj = (GameObject) ObjectTable.get(this.objectIds[qtyObjects]);
                    // Objects come from the shared table and are reset before being added.
                    obj.reset();
                    GameScene.instance.addActor(obj);
                    if (flag) {
                        this.activeCount++;
                    }
                    qtyObjects++;
                }
                this.state = 2;
                lastTime = GameScene.tickCount;
                break;
            case 2:
                // The stage ends only when no blocking object remains and more than 10 ticks have
                // passed since lastTime; state 0 then waits endDelay before moving to state 3.
                // With no blocking objects, this happens 11 ticks after the spawn.
                if (this.activeCount == 0 && GameScene.tickCount - lastTime > 10) {
                    this.state = 0;
                    this.nextState = 3;
                    this.stateEndTime = GameScene.tickCount + this.endDelay;
                }
                break;
        }
    }

    public final void onObjectFinished(GameObject obj) {
        int i = this.objectIds.length;
        for (int j = 0; j < i; j++) {
            // Only the first entry matching obj is handled, because of the break below.
            if (obj != ObjectTable.get(this.objectIds[j])) {
                continue;
            }
            if (this.blocking[j]) {
                this.activeCount--;
                if (this.activeCount == 0) {
                    int k = this.objectIds.length;
                    for (int qtyObjects = 0; qtyObjects < k; qtyObjects++) {
                        GameObject other = (GameObject) ObjectTable.get(this.objectIds[qtyObjects]);
                        // Once the last blocking object finishes, any non-blocking objects that
                        // are still active are removed.
                        if (!this.blocking[qtyObjects] && other.isActive()) {
                            GameScene.instance.removeActor(other);
                        }
                    }
                }
            }
            break;
        }
    }

    public final int getDuration() {
		// -1 marks a total that has not been computed yet; a computed 0 is cached too.
		if (this.cachedTotal != -1) {
			return this.cachedTotal;
		}
		this.cachedTotal = 0;
		int k = this.objectIds.length;
		for (int qtyObjects = 0; qtyObjects < k; qtyObjects++) {
			GameObject obj = (GameObject) ObjectTable.get(this.objectIds[qtyObjects]);
			// Only WaveSpawner objects contribute to the total.
			if (obj instanceof WaveSpawner) {
				this.cachedTotal += ((WaveSpawner) obj).getTotal();
			}
		}
		return this.cachedTotal;
	}
}
