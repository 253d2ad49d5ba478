package game;

import javax.microedition.lcdui.Graphics;

/**
 * Trigger placed in the level.
 * <p>Mode 0: when the player's progress matches, touching it starts a text sequence that
 * advances one line per action key press.
 * <p>Mode 1: shows a tooltip while the player touches it; pressing action with enough
 * progress switches the screen mode.
 */
public final class HintTrigger extends Sprite {

	public int triggerType;
	public String displayText;
	public boolean isHighlighted;
	/**
	 * Bytes are signed, so values above 127 read back as negatives.
	 */
	public byte[] params = new byte[3]; /* mode 0: [0]=current line, [1]=last line; mode 1: [0]=required progress, [1]=target, [2]=link id */

	public HintTrigger(int index, SpriteSheet sheet) {
		super(index, sheet);
	}

	public final boolean loadFromBytes(byte[] data) {
		super.loadFromBytes(data);
		this.triggerType = data[7];
		switch (triggerType) {
			case 0:
				this.params[0] = data[8];
				this.params[1] = data[9];
				// For mode 0, paused marks a running sequence; render draws the trigger only while
				// paused.
				super.paused = false;
				break;
			case 1:
				this.params[0] = data[8];
				this.params[1] = data[9];
				this.params[2] = data[10];
				this.displayText = null;
				// A required progress above 99 shows a fixed message with no item name.
				if (this.params[0] > 99) {
					this.displayText = GameMIDlet.messages[0];
				} else {
					String itemName = GameScreen.getLine(Sprite.world.sceneNames, params[1]);
					this.displayText = new StringBuffer().append(GameMIDlet.messages[1]).append(itemName).toString();
					// The text is built once, from the player's progress at load time.
					if (Sprite.world.hero.progress >= params[0]) {
						this.displayText = new StringBuffer().append(this.displayText).append(GameMIDlet.messages[2]).toString();
					} else {
						this.displayText = new StringBuffer().append(this.displayText).append(GameMIDlet.messages[3]).append(GameScreen.getLine(Sprite.world.sceneNames, params[1]-1)).append(GameMIDlet.messages[4]).toString();
					}
				}
				// Mode 1 stays paused so it is always drawn.
				super.paused = true;
				break;
			default:
				break;
		}
		return true;
	}

	public final void dispose() {
		super.dispose();
		this.params = null;
		this.displayText = null;
	}

	public final void render(Graphics g, int camX, int camY) {
		if (super.paused) {
			super.render(g, camX, camY);
			if (this.isHighlighted) {
				switch (this.triggerType) {
					case 0:
						Sprite.world.drawTooltip((super.posX >> 10) - camX, (super.posY >> 10) - camY + super.top - 1, this.triggerType == 1 ? GameScreen.getLine(Sprite.world.sceneNames, this.params[0]) : GameScreen.getLine(Stage.storyText, this.params[0]), true);
						return;
					case 1: /* tooltip only while the player is not in the text sequence */
						if (Sprite.world.hero.action != -1) {
							Sprite.world.drawTooltip((super.posX >> 10) - camX, (super.posY >> 10) - camY, this.displayText, false);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	public final void think() {
		switch (this.triggerType) {
			case 0:
				// Only the trigger whose cellIndex matches the activeTrigger recorded at start reacts,
				// since every trigger sees action == -1.
				if (Sprite.world.hero.action == -1) { /* text sequence running */
					if (Sprite.world.hero.activeTrigger != super.cellIndex) {
						return;
					}
					if (Sprite.world.isKeyJustPressed(16)) { /* action key advances to the next line */
						this.params[0]++;
						if (this.params[0] > this.params[1]) { /* last line read: finish the sequence */
							Sprite.world.showMessage = true;
							// Progress is stored offset by Stage.loadCount, as in the start check.
							// A trigger whose params[0] equals this params[1] can start next.
							Sprite.world.hero.progress = this.params[1] + Stage.loadCount;
							Sprite.world.hero.maxProgress = Sprite.world.hero.progress;
							if (Sprite.world.hero.maxProgress == 32) {
								Sprite.world.writeSaveSlot(2);
							}
							if (Sprite.world.companion.active) {
								Sprite.world.focus = Sprite.world.companion;
							} else {
								Sprite.world.focus = Sprite.world.hero;
							}
							Sprite.world.hero.action = 0;
							this.isHighlighted = false;
							super.paused = false;
							return;
						}
						this.displayText = null;
						this.displayText = GameScreen.getLine(Stage.storyText, this.params[0]);
						return;
					}
					break;
				}
				/* start the sequence when the player's progress matches and the player touches the trigger */
				if (!super.paused && Sprite.world.hero.progress == this.params[0] + Stage.loadCount && super.collidesWith(Sprite.world.hero)) {
					// An equal first and last line leaves nothing to show, so the sequence does
					// not start.
					if (this.params[0] == this.params[1]) {
						return;
					}
					super.paused = true;
					this.isHighlighted = true;
					// Incremented before the first draw, so the first line shown is params[0] + 1.
					this.params[0]++;
					// Zeroing both stops the player while the text is shown.
					Sprite.world.hero.nextVelX = 0;
					Sprite.world.hero.nextVelY = 0;
					/* turn the player toward the trigger */
					if (super.posX <= Sprite.world.hero.posX) {
						Sprite.world.hero.applyFacing(Integer.MIN_VALUE);
					}
					if (super.posX > Sprite.world.hero.posX) {
						Sprite.world.hero.applyFacing(0);
					}
					Sprite.world.hero.action = -1;
					Sprite.world.showMessage = false;
					Sprite.world.showMap = false;
					Sprite.world.focus = null;
					Sprite.world.hero.activeTrigger = super.cellIndex;
					return;
				}
				break;
			case 1:
				// Cleared every tick so the tooltip shows only while the player touches the
				// trigger.
				this.isHighlighted = false;
				if (super.collidesWith(Sprite.world.hero)) {
					this.isHighlighted = true;
					if (Sprite.world.isKeyJustPressed(16) && Sprite.world.hero.progress >= this.params[0]) { /* action key with enough progress */
						Sprite.world.clearKeys();
						Sprite.world.mode = 5;
						Sprite.world.sceneIndex = this.params[1];
						Sprite.world.hero.spawnPoint = this.params[2];
						Sprite.world.writeSaveSlot(0);
					}
				}
				break;
			default:
				break;
		}
	}
}
