/*
 * A sprite driven by a kind and an action code, with children and grandchildren walked by update,
 * render and refreshChildren. setKind loads the kind's cell sheet and animation numbers, and kind
 * 0 also builds a hidden kind-1 child. setAction picks the animation for a new action, and update
 * calls advance once per tick on each visible unit, which steps frames, moves pixels and fires
 * game events when animations end. act and chooseDirection turn the facing and map blocking into
 * one-cell walks of 32 px, moving GameController's cursor with them, and applyPosition maps pixelX
 * and pixelY to the screen.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends Sprite {
	/**
	 * Set only on the child built by setKind(0); that kind-1 child writes its landing position and
	 * the idle action back through it.
	 */
	private Unit parent;
	/**
	 * Read once in the static initializer, so the project's game controller must exist before this
	 * class is first used.
	 */
	private static GameController world;
	/**
	 * Zero for every kind except 0, so update, render and refreshChildren never touch children for
	 * other kinds.
	 */
	private int childCount;
	public Unit[] children;
	/**
	 * At 1 the next update or render shows a hidden unit and resets this to 0; at 0 a hidden unit
	 * stays hidden.
	 */
	public byte showDelay;
	public int camMinX;
	public  int camMaxX;
	public int camMinY;
	public int camMaxY;
	/**
	 * Pixel position; (pixelX + 16) / 32 rounds it to the nearest 32 px cell, so 48 gives cell 2
	 * and 40 gives cell 1.
	 */
	public int pixelX;
	public int pixelY;
	/**
	 * Used as indices into world.units and into the map's attribute and tile lookups in advance.
	 */
	public int cellCol;
	public int cellRow;
	public int savedCamX;
	public int savedCamY;
	public byte kind;
	// animation numbers: idle* for action 0, walk* for the one-cell step of action 1, special* for action 31
	// (the hero's death, the leap of kind 1), each by facing (0 left, 1 right, 2 up, 3 down)
	private byte idleAnim;
	private byte idleLeftAnim;
	private byte idleRightAnim;
	private byte idleUpAnim;
	private byte idleDownAnim;
	private byte pickFrame;
	private byte walkLeftAnim;
	private byte walkRightAnim;
	private byte walkUpAnim;
	private byte walkDownAnim;
	private byte specialLeftAnim;
	private byte specialRightAnim;
	private byte specialUpAnim;
	private byte specialDownAnim;
	/**
	 * True during walks and action 31; setAction(0) and setAction(1) clear it.
	 */
	public boolean moving;
	public byte action;
	private byte coordMode; // 0: a map position, shown through the camera; 1: a screen position
	public byte facing;
	/**
	 * Pixels left in the current walk: act sets 32 and each walk tick subtracts moveStep, so four
	 * 8 px steps cross one cell.
	 */
	public int moveTimer;
	private int moveStep;

	static {
		Unit.world = _Project.instance.canvas.game.game;
	}

	public Unit() {
		this.moveStep = 8;
		this.parent = null;
	}

	private Unit(final Unit parent) {
		this.moveStep = 8;
		this.parent = parent;
	}

	public final void setKind(final byte kind) {
		this.childCount = 0;
		this.kind = kind;
		// The sheet is loaded before setImage uses it, and because cells is indexed by kind, kind
		// must be within that array.
		GameScreen.cells[kind].load(kind);
		if (GameController.map != null) {
			this.camMinX = 0;
			this.camMaxX = GameController.map.width;
			this.camMinY = 0;
			this.camMaxY = GameController.map.height;
		}
		// Kinds 0, 1 and 15 use per-facing idle animations, and the rest use idleAnim; kinds 0 to
		// 4 get an empty collision rectangle and 5 to 26 a 32 by 32 one. Kinds 18 and 19 leave
		// idleAnim unchanged, and other kinds set no image.
		switch (kind) {
		case 0: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 0, 0);
			this.idleUpAnim = 1;
			this.idleDownAnim = 0;
			this.idleLeftAnim = 2;
			this.idleRightAnim = 3;
			this.walkUpAnim = 5;
			this.walkDownAnim = 4;
			this.walkLeftAnim = 6;
			this.walkRightAnim = 7;
			this.specialLeftAnim = 10;
			this.specialRightAnim = 11;
			this.specialUpAnim = 9;
			this.specialDownAnim = 8;
			// Kind 0 owns one child, built through the private constructor so it can reach back to
			// this unit; it starts hidden and idle at map pixel 0,0.
			this.childCount = 1;
			this.children = new Unit[this.childCount];
			for (int i = 0; i < this.children.length; ++i) {
				this.children[i] = new Unit(this);
			}
			this.children[0].setKind((byte)1);
			this.children[0].setAction((byte)0);
			this.children[0].setFlipped(false);
			this.children[0].setCoordMode((byte)0);
			this.children[0].setVisible(false);
			this.children[0].pixelX = 0;
			this.children[0].pixelY = 0;
			this.children[0].applyPosition();
			// Camera bounds are set here for kind 0 even when the general map check above did not
			// run.
			this.camMinX = 0;
			this.camMaxX = GameController.map.width;
			this.camMinY = 0;
			this.camMaxY = GameController.map.height;
			return;
		}
		case 1: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 0, 0);
			this.idleUpAnim = 5;
			this.idleDownAnim = 4;
			this.idleLeftAnim = 6;
			this.idleRightAnim = 7;
			this.specialLeftAnim = 2;
			this.specialRightAnim = 3;
			this.specialUpAnim = 1;
			this.specialDownAnim = 0;
			return;
		}
		case 2: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 0, 0);
			this.idleAnim = 0;
			return;
		}
		case 3: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 0, 0);
			this.idleAnim = 0;
			return;
		}
		case 4: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 0, 0);
			this.idleAnim = 2;
			return;
		}
		case 5: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 6: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 7: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 8: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 9: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 10: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 11: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 12: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 13: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 14: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 15: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleUpAnim = 1;
			this.idleDownAnim = 3;
			this.idleLeftAnim = 2;
			this.idleRightAnim = 0;
			return;
		}
		case 16: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 17: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			this.pickFrame = 0;
			return;
		}
		case 18: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			return;
		}
		case 19: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			return;
		}
		case 20: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 21: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 22: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 23: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 24: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 25: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			return;
		}
		case 26: {
			this.setImage(GameScreen.cells[this.kind]);
			this.setCollisionRect(0, 0, 32, 32);
			this.idleAnim = 0;
			break;
		}
		default: {
			break;
		}
		}
	}

	public final void setAction(final byte action) {
		// Both tick counters restart, so animationEnded and the stateTicks limits in advance count
		// from this new action.
		this.frameTicks = 0;
		this.stateTicks = 0;
		switch (action) {
		case 0: {
			this.moving = false;
			switch (this.kind) {
			case 0: {
				switch (this.facing) {
				case 0: {
					this.setAnimation(this.idleLeftAnim);
					// If the game reports its cell as not empty, idle kind 0 plays 15, 14, 13 or
					// 12 for left, right, up or down instead of its plain idle animation.
					if (!Unit.world.isCellEmpty()) {
						this.setAnimation(15);
						break;
					}
					break;
				}
				case 1: {
					this.setAnimation(this.idleRightAnim);
					if (!Unit.world.isCellEmpty()) {
						this.setAnimation(14);
						break;
					}
					break;
				}
				case 2: {
					this.setAnimation(this.idleUpAnim);
					if (!Unit.world.isCellEmpty()) {
						this.setAnimation(13);
						break;
					}
					break;
				}
				case 3: {
					this.setAnimation(this.idleDownAnim);
					if (!Unit.world.isCellEmpty()) {
						this.setAnimation(12);
						break;
					}
					break;
				}
				}
				break;
			}
			case 1: {
				switch (this.facing) {
				case 0: {
					this.setAnimation(this.idleLeftAnim);
					break;
				}
				case 1: {
					this.setAnimation(this.idleRightAnim);
					break;
				}
				case 2: {
					this.setAnimation(this.idleUpAnim);
					break;
				}
				case 3: {
					this.setAnimation(this.idleDownAnim);
					break;
				}
				}
				break;
			}
			case 15: {
				switch (this.facing) {
				case 0: {
					this.setAnimation(this.idleLeftAnim);
					break;
				}
				case 1: {
					this.setAnimation(this.idleRightAnim);
					break;
				}
				case 2: {
					this.setAnimation(this.idleUpAnim);
					break;
				}
				case 3: {
					this.setAnimation(this.idleDownAnim);
					break;
				}
				}
				break;
			}
			default: {
				this.setAnimation(this.idleAnim);
				break;
			}
			}
			break;
		}
		// Action 1 clears moving and then shares animation 0 with action 32.
		case 1: {
			this.moving = false;
			// falls through
		}
		case 32: {
			this.setAnimation(0);
			break;
		}
		// Kinds 0 and 1 pick their special animation by facing, and kind 0 also plays effect 10;
		// every other kind shows animation 0.
		case 31: {
			this.moving = true;
			switch (this.kind) {
			case 0: {
				switch (this.facing) {
				case 0: {
					this.setAnimation(this.specialLeftAnim);
					break;
				}
				case 1: {
					this.setAnimation(this.specialRightAnim);
					break;
				}
				case 2: {
					this.setAnimation(this.specialUpAnim);
					break;
				}
				case 3: {
					this.setAnimation(this.specialDownAnim);
					break;
				}
				}
				GameScreen.soundPlayer.playEffect((byte)10);
				break;
			}
			case 1: {
				switch (this.facing) {
				case 0: {
					this.setAnimation(this.specialLeftAnim);
					break;
				}
				case 1: {
					this.setAnimation(this.specialRightAnim);
					break;
				}
				case 2: {
					this.setAnimation(this.specialUpAnim);
					break;
				}
				case 3: {
					this.setAnimation(this.specialDownAnim);
					break;
				}
				}
				break;
			}
			default: {
				this.setAnimation(0);
				break;
			}
			}
			break;
		}
		default: {
			break;
		}
		}
		// Stored only after the animation is chosen; an unknown code sets no animation but is
		// still stored.
		this.action = action;
	}

	/**
	 * One tick of behaviour chosen by action and then by kind; stateTicks counts ticks since the
	 * last setAction and is increased on every path, including those that skip the shared
	 * loopAnimation at the end.
	 */
	private void advance() {
		// "break stepping" still advances the animation, "break handled" skips it
		handled: {
			stepping: switch (this.action) {
			case 0: {
				switch (this.kind) {
				case 0: {
					// Animations 0 to 7 loop. Any other animation, such as 12 to 15 from
					// setAction, plays through once and then switches to 18, 19, 17 or 16 for
					// left, right, up or down without a frame step on that tick.
					switch (this.getAnimation()) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7: {
						this.loopAnimation();
						break;
					}
					default: {
						if (this.animationEnded()) {
							switch (this.facing) {
							case 0: {
								this.setAnimation(18);
								break;
							}
							case 1: {
								this.setAnimation(19);
								break;
							}
							case 2: {
								this.setAnimation(17);
								break;
							}
							case 3: {
								this.setAnimation(16);
								break;
							}
							default: {
								break;
							}
							}
							break;
						}
						break stepping;
					}
					}
					break;
				}
				case 1: {
					// When the child's idle animation ends, it puts the parent back to idle with
					// showDelay 1, notifies the game, and hides itself.
					if (this.animationEnded()) {
						this.parent.setAction((byte)0);
						this.parent.showDelay = 1;
						_Project.instance.canvas.game.game.onCellSelected();
						_Project.instance.canvas.game.game.collectPickup();
						this.setVisible(false);
						break;
					}
					break stepping;
				}
				// Animation 0 or 1 plays through once and then hands over to animation 2, which
				// loops.
				case 4: {
					switch (this.getAnimation()) {
					case 0:
					case 1: {
						if (this.animationEnded()) {
							this.setAnimation(2);
							break;
						}
						break stepping;
					}
					case 2: {
						this.loopAnimation();
						break;
					}
					default: {
						break;
					}
					}
					break;
				}
				// Kinds 13, 14 and 24 step frames until animationEnded reports true and then stop
				// stepping.
				case 13: {
					if (!this.animationEnded()) {
						break stepping;
					}
					break;
				}
				case 14: {
					if (!this.animationEnded()) {
						break stepping;
					}
					break;
				}
				// stateTicks must be over 10. After a hop the counter already stands at 1, so the
				// next hop starts on the eleventh idle tick, in a random direction.
				case 17: {
					this.loopAnimation();
					if (this.stateTicks > 10) {
						if (ImageLoader.random(2) == 0) {
							this.setFlipped(false);
						}
						else {
							this.setFlipped(true);
						}
						this.setAction((byte)1);
					}
					break;
				}
				case 18: {
					// action is written on the unit at its cell directly, so that unit's animation
					// and counters are left as they were; the unit then plays effect 8.
					if (this.animationEnded()) {
						if (Unit.world.moved) {
							Unit.world.units[this.cellCol][this.cellRow].action = 31;
							GameScreen.soundPlayer.playEffect((byte)8);
						}
						this.setVisible(false);
						break;
					}
					break stepping;
				}
				case 19: {
					if (this.animationEnded()) {
						if (Unit.world.busy) {
							Unit.world.wakeNeighbors();
						}
						this.setVisible(false);
						break;
					}
					break stepping;
				}
				case 20:
				case 21: {
					if (this.animationEnded()) {
						this.setVisible(false);
						break;
					}
					break stepping;
				}
				// Kind 23 neither steps nor loops while idle.
				case 23: {
					break;
				}
				case 24: {
					if (!this.animationEnded()) {
						break stepping;
					}
					break;
				}
				default: {
					this.loopAnimation();
					break;
				}
				}
				break handled;
			}
			case 1: {
				// Every walking kind loops here, so kind 17 steps two frames per tick with its
				// second loopAnimation.
				this.loopAnimation();
				switch (this.kind) {
				case 0: {
					// Trace: moveTimer goes 32, 24, 16, 8, 0 while the unit moves 8 px per tick.
					// On the next tick 0 minus 8 is below zero, so act ends the walk instead of
					// moving.
					if (this.moveTimer - this.moveStep < 0) {
						this.act();
						break;
					}
					switch (this.facing) {
					case 0: {
						this.pixelX -= this.moveStep;
						break;
					}
					case 1: {
						this.pixelX += this.moveStep;
						break;
					}
					case 2: {
						this.pixelY -= this.moveStep;
						break;
					}
					case 3: {
						this.pixelY += this.moveStep;
						break;
					}
					default: {
						break;
					}
					}
					this.moveTimer -= this.moveStep;
					break;
				}
				case 17: {
					this.loopAnimation();
					// The hop starts with stateTicks at 1 because the tick that began it also
					// counted, so the unit moves 4 px on stateTicks 1 to 4, 16 px in all, before
					// going idle.
					if (this.isFlipped()) {
						this.pixelX -= 4;
					}
					else {
						this.pixelX += 4;
					}
					if (this.stateTicks >= 4) {
						this.setAction((byte)0);
					}
					break;
				}
				default: {
					break;
				}
				}
				break handled;
			}
			// Kind 0 plays its special animation and then hides.
			case 31: {
				switch (this.kind) {
				case 0: {
					if (this.animationEnded()) {
						this.setVisible(false);
						break;
					}
					break stepping;
				}
				case 1: {
					if (this.animationEnded()) {
						_Project.instance.canvas.game.game.sleepUnit();
						// The leap covers 64 px, two cells, and the cursor moves two cells to
						// match; the parent is moved to the landing point.
						switch (this.facing) {
						case 0: {
							this.pixelX -= 64;
							GameController.cursorCol -= 2;
							break;
						}
						case 1: {
							this.pixelX += 64;
							GameController.cursorCol += 2;
							break;
						}
						case 2: {
							this.pixelY -= 64;
							GameController.cursorRow -= 2;
							break;
						}
						case 3: {
							this.pixelY += 64;
							GameController.cursorRow += 2;
							break;
						}
						default: {
							break;
						}
						}
						this.parent.pixelX = this.pixelX;
						this.parent.pixelY = this.pixelY;
						this.setAction((byte)0);
						break;
					}
					break stepping;
				}
				case 13: {
					// Kind 13 steps its frames backwards until frame 1 and then hides; if its
					// animation was 16, the tile rule for its cell is applied.
					if (this.getFrame() != 1) {
						this.previousFrame();
						break;
					}
					switch (this.getAnimation()) {
					case 16: {
						this.setVisible(false);
						_Project.instance.canvas.game.game.applyTileRule(GameController.map.getAttribute(this.cellCol, this.cellRow), GameController.map.getLayerTile(0, this.cellCol, this.cellRow), this.cellCol, this.cellRow, true);
						break;
					}
					default: {
						this.setVisible(false);
						break;
					}
					}
					break;
				}
				// Other kinds only loop their frames under action 31.
				default: {
					break stepping;
				}
				}
				break handled;
			}
			// Unknown actions only advance stateTicks.
			default: {
				break handled;
			}
			}
			this.loopAnimation();
		}
		this.stateTicks++;
	}

	/**
	 * Single-frame animations never change. The last frame wraps through rewind, and frameTicks
	 * counts only forward steps, not the wrap.
	 */
	private void loopAnimation() {
		if (this.getFrameCount() > 1) {
			if (this.isLastFrame()) {
				this.rewind();
			}
			else {
				this.nextFrame();
				this.frameTicks++;
			}
		}
	}

	/**
	 * A single-frame animation counts as ended from the second tick of its state, once stateTicks
	 * is above 0. A longer one has ended when the frame index equals the frame count, and this
	 * check also clears frameTicks.
	 */
	private boolean animationEnded() {
		if (this.getFrameCount() == 1) {
			if (this.stateTicks > 0) {
				return true;
			}
		}
		else if (this.getFrame() == this.getFrameCount()) {
			this.frameTicks = 0;
			return true;
		}
		return false;
	}

	public final void setCoordMode(final byte coordMode) {
		this.coordMode = coordMode;
	}

	/**
	 * Re-projects this unit, every child whether visible or not, and the visible grandchildren, so
	 * coordMode 0 units follow any change in GameController.relativeX and relativeY.
	 */
	public final void refreshChildren() {
		this.applyPosition();
		if (this.childCount > 0) {
			for (int i = 0; i < this.children.length; ++i) {
				this.children[i].applyPosition();
				if (this.children[i].childCount > 0) {
					for (int j = 0; j < this.children[i].children.length; ++j) {
						if (this.children[i].children[j].isVisible()) {
							this.children[i].children[j].applyPosition();
						}
					}
				}
			}
		}
	}

	// hidden units with showDelay set become visible again on the next tick
	public final void update() {
		// Children advance before the unit itself. A parent given showDelay 1 by its kind-1 child
		// in this pass therefore becomes visible later in this same call.
		if (this.childCount > 0) {
			for (int i = 0; i < this.children.length; ++i) {
				if (this.children[i].isVisible()) {
					this.children[i].advance();
				}
				else if (this.children[i].showDelay > 0) {
					if (this.children[i].showDelay + 1 == 2) {
						this.children[i].setVisible(true);
						this.children[i].showDelay = 0;
					}
					else {
						++this.children[i].showDelay;
					}
				}
				if (this.children[i].childCount > 0) {
					for (int j = 0; j < this.children[i].children.length; ++j) {
						if (this.children[i].children[j].isVisible()) {
							this.children[i].children[j].advance();
						}
						else if (this.children[i].children[j].showDelay > 0) {
							if (this.children[i].children[j].showDelay + 1 == 2) {
								this.children[i].children[j].setVisible(true);
								this.children[i].children[j].showDelay = 0;
							}
							else {
								++this.children[i].children[j].showDelay;
							}
						}
					}
				}
			}
		}
		if (this.isVisible()) {
			this.advance();
		}
		else if (this.showDelay > 0) {
			if (this.showDelay + 1 == 2) {
				this.setVisible(true);
				this.showDelay = 0;
			}
			else {
				++this.showDelay;
			}
		}
	}

	/**
	 * Reveals this unit through showDelay but never its children, which are painted only if
	 * already visible and are drawn over the parent.
	 */
	public final void render(final Graphics graphics) {
		if (this.isVisible()) {
			this.paint(graphics);
		}
		else if (this.showDelay > 0) {
			if (this.showDelay + 1 == 2) {
				this.setVisible(true);
				this.showDelay = 0;
			}
			else {
				++this.showDelay;
			}
		}
		if (this.childCount > 0) {
			for (int i = 0; i < this.children.length; ++i) {
				if (this.children[i].isVisible()) {
					this.children[i].paint(graphics);
				}
				if (this.children[i].childCount > 0) {
					for (int j = 0; j < this.children[i].children.length; ++j) {
						if (this.children[i].children[j].isVisible()) {
							this.children[i].children[j].paint(graphics);
						}
					}
				}
			}
		}
	}

	/**
	 * Any coordMode other than 0 or 1 leaves the sprite's position unchanged.
	 */
	private void applyPosition() {
		switch (this.coordMode) {
		case 0: {
			this.setPosition(GameController.relativeX(this.pixelX), GameController.relativeY(this.pixelY));
			return;
		}
		case 1: {
			this.setPosition(this.pixelX, this.pixelY);
			break;
		}
		default: {
			break;
		}
		}
	}

	public final void clearSheet() {
		this.sheet = null;
	}

	/**
	 * Ignored while the unit is hidden or in action 31, so a leap or death keeps the direction it
	 * started with.
	 */
	public final void setFacing(final byte facing) {
		if (this.isVisible() && this.action != 31) {
			this.facing = facing;
		}
	}

	/**
	 * Checks left, up, right and down in that order and turns away from the first blocked cell;
	 * for example, a blocked left cell gives facing 1. It sets action 0 directly, so the tick
	 * counters are not reset, and if no side is blocked nothing changes.
	 */
	public final void chooseDirection() {
		if (GameController.map.isBlocked((byte)0, (byte)1, (this.pixelX + 16) / 32 - 1, (this.pixelY + 16) / 32)) {
			this.action = 0;
			this.setAnimation(this.idleRightAnim);
			this.facing = 1;
			return;
		}
		if (GameController.map.isBlocked((byte)0, (byte)1, (this.pixelX + 16) / 32, (this.pixelY + 16) / 32 - 1)) {
			this.action = 0;
			this.setAnimation(this.idleDownAnim);
			this.facing = 3;
			return;
		}
		if (GameController.map.isBlocked((byte)0, (byte)1, (this.pixelX + 16) / 32 + 1, (this.pixelY + 16) / 32)) {
			this.action = 0;
			this.setAnimation(this.idleLeftAnim);
			this.facing = 0;
			return;
		}
		if (GameController.map.isBlocked((byte)0, (byte)1, (this.pixelX + 16) / 32, (this.pixelY + 16) / 32 + 1)) {
			this.action = 0;
			this.setAnimation(this.idleUpAnim);
			this.facing = 2;
		}
	}

	/**
	 * Does nothing while the unit is hidden or in action 31.
	 */
	public final void act() {
		if (this.isVisible() && this.action != 31) {
			switch (this.action) {
			case 0: {
				switch (this.facing) {
				case 0: {
					// A walk starts only if the target cell is not blocked and the game reports no
					// neighbour on that side; the cursor moves one cell before the pixels do.
					// Otherwise setAction(0) refreshes the idle animation.
					if (!GameController.map.isBlocked((byte)0, (byte)1, (this.pixelX + 16) / 32 - 1, (this.pixelY + 16) / 32) && !_Project.instance.canvas.game.game.hasNeighborLeft()) {
						// Set directly rather than through setAction(1), which would clear moving
						// and switch to animation 0.
						this.action = 1;
						this.moving = true;
						this.setAnimation(this.walkLeftAnim);
						this.moveTimer = 32;
						_Project.instance.canvas.game.game.sleepUnit();
						--GameController.cursorCol;
						GameScreen.soundPlayer.playEffect((byte)4);
						return;
					}
					this.setFacing((byte)0);
					this.setAction((byte)0);
					return;
				}
				case 1: {
					if (!GameController.map.isBlocked((byte)0, (byte)1, (this.pixelX + 16) / 32 + 1, (this.pixelY + 16) / 32) && !_Project.instance.canvas.game.game.hasNeighborRight()) {
						this.action = 1;
						this.moving = true;
						this.setAnimation(this.walkRightAnim);
						this.moveTimer = 32;
						_Project.instance.canvas.game.game.sleepUnit();
						++GameController.cursorCol;
						GameScreen.soundPlayer.playEffect((byte)4);
						return;
					}
					this.setFacing((byte)1);
					this.setAction((byte)0);
					return;
				}
				case 2: {
					if (!GameController.map.isBlocked((byte)0, (byte)1, (this.pixelX + 16) / 32, (this.pixelY + 16) / 32 - 1) && !_Project.instance.canvas.game.game.hasNeighborUp()) {
						this.action = 1;
						this.moving = true;
						this.setAnimation(this.walkUpAnim);
						this.moveTimer = 32;
						_Project.instance.canvas.game.game.sleepUnit();
						--GameController.cursorRow;
						GameScreen.soundPlayer.playEffect((byte)4);
						return;
					}
					this.setFacing((byte)2);
					this.setAction((byte)0);
					return;
				}
				case 3: {
					if (!GameController.map.isBlocked((byte)0, (byte)1, (this.pixelX + 16) / 32, (this.pixelY + 16) / 32 + 1) && !_Project.instance.canvas.game.game.hasNeighborDown()) {
						this.action = 1;
						this.moving = true;
						this.setAnimation(this.walkDownAnim);
						this.moveTimer = 32;
						_Project.instance.canvas.game.game.sleepUnit();
						++GameController.cursorRow;
						GameScreen.soundPlayer.playEffect((byte)4);
						return;
					}
					this.setFacing((byte)3);
					this.setAction((byte)0);
					break;
				}
				default: {
					break;
				}
				}
				return;
			}
			// Reached from advance when the walk timer runs out. Unless a script is active, held
			// keys set the new facing, and later checks override earlier ones; the unit then goes
			// idle and the game's onCellSelected and collectPickup run.
			case 1: {
				if (!_Project.instance.canvas.game.scriptPlayer.isActive()) {
					if (MainCanvas.isKeyMaskSet(2, 0) || MainCanvas.isKeyMaskSet(11, 0)) {
						this.setFacing((byte)0);
					}
					if (MainCanvas.isKeyMaskSet(3, 0) || MainCanvas.isKeyMaskSet(13, 0)) {
						this.setFacing((byte)1);
					}
					if (MainCanvas.isKeyMaskSet(0, 0) || MainCanvas.isKeyMaskSet(9, 0)) {
						this.setFacing((byte)2);
					}
					if (MainCanvas.isKeyMaskSet(1, 0) || MainCanvas.isKeyMaskSet(15, 0)) {
						this.setFacing((byte)3);
					}
				}
				this.setAction((byte)0);
				_Project.instance.canvas.game.game.onCellSelected();
				_Project.instance.canvas.game.game.collectPickup();
				break;
			}
			default: {
				break;
			}
			}
		}
	}
}
