package game;

/**
 * Timed entity spawned next to the player.
 * <p>start() places it on the first free side around the player and gives it focus.
 * When its counter runs out it plays the effect animation (state 6), then deactivates
 * and returns focus to the player (state 7).
 */
public final class BossEntity extends Creature {

	public Monster[] linkedEntities = new Monster[9];
	public SpriteSheet savedSheet; /* sheet saved while the effect sheet is shown */

	public BossEntity(int index, SpriteSheet sheet) {
		super(index, sheet);
		// Creature state for this entity is kept in this 10-slot stat array.
		super.stats = new int[10];
	}

	public final void start(int type, int mode) {
		super.active = true;
		super.effectSprite.applyFacing(0);
		super.posX = Sprite.world.hero.posX;
		super.posY = Sprite.world.hero.posY;
		super.maxHp = mode;
		super.hp = super.maxHp;
		boolean found = false;
		super.state = Sprite.world.hero.state;
		/* start from the player's direction and turn until a free side is found */
		while (!found) {
			super.velX = 0;
			super.velY = 0;
			switch (super.state) {
				case Integer.MIN_VALUE: {
					// 16384 >> 10 = 16, so the step is one 16-pixel tile. It is set before the
					// probe so the collision check uses the offset.
					super.velX = 16384;
					if (super.collideRight(Sprite.world.background, 0)) {
						super.state = 1;
					} else {
						found = true;
					}
				} break;
				case 0: {
					super.velX = -16384;
					if (super.collideLeft(Sprite.world.background, 0)) {
						super.state = 2;
					} else {
						found = true;
					}
				} break;
				case 1: {
					super.velY = 16384;
					if (super.collideUp(Sprite.world.background, 0)) {
						super.state = 0;
					} else {
						found = true;
					}
				} break;
				case 2: {
					super.velY = -16384;
					if (super.collideDown(Sprite.world.background, 0)) {
						super.state = Integer.MIN_VALUE;
					} else {
						found = true;
					}
				} break;
				default:
					break;
			}
		}
		super.posX += super.velX;
		super.posY += super.velY;
		this.setFlash(0, 0);
		// A counter of zero or less expires on the first tick.
		super.counter = type;
		this.setStateAndDir(0, super.state);
		Sprite.world.focus = this;
	}

	public final void move() {
		super.move();
		super.advanceFrame();
	}

	public final void think() {
		// Cleared at the start of every tick.
		for (int i = 0; i < this.linkedEntities.length; i++) {
			this.linkedEntities[i] = null;
		}
		switch (super.action) {
			case 4: {
				super.counter--;
				if (super.counter <= 0) {
					this.setStateAndDir(6, super.state);
					// The current sheet must be saved before it is replaced. State 7 restores it.
					this.savedSheet = super.sheet;
					super.sheet = Stage.tileSets[1];
					super.effectSprite.applyFacing(6);
					super.effectSprite.setSkin(2);
					return;
				}
				// State 4 falls back to state 0 once its animation ends.
				if (super.isAnimEnded()) {
					this.setStateAndDir(0, super.state);
					return;
				}
			} break;
			case 6: { /* effect animation */
				if (super.effectSprite.isAnimEnded()) {
					this.setStateAndDir(7, super.state);
					return;
				}
			} break;
			case 7: { /* restore, deactivate and give focus back to the player */
				super.sheet = this.savedSheet;
				this.deactivate();
				Sprite.world.focus = Sprite.world.hero;
				return;
			}
			default: {
				super.counter--;
				if (super.counter <= 0) {
					this.setStateAndDir(6, super.state);
					this.savedSheet = super.sheet;
					super.sheet = Stage.tileSets[1];
					super.effectSprite.applyFacing(6);
					super.effectSprite.setSkin(2);
				}
			} break;
		}
	}

	public final void dispose() {
		super.dispose();
		this.linkedEntities = null;
	}
}
