/**
 * Plays short scripted scenes: loadScript fills parallel per-sequence arrays of opcode, byte
 * argument and int value, start picks a sequence and resets the cursor, and step runs the opcode
 * under the cursor once per call. Most opcodes act on the owning GameController (hero, bullets,
 * units, saved data, game state) and then call nextStep to move on. Timed and movement opcodes
 * keep their progress in tick, repeatCount and done across calls. Opcodes 1 and 7 never advance by
 * themselves, so something outside step must call nextStep. The scripts end with opcode 101 or 10,
 * which clear active.
 */
public final class ScriptPlayer 
{

	/**
	 * Only scalar state is set here; the step arrays stay null until loadScript runs, so
	 * loadScript must come before start or step.
	 */
	public ScriptPlayer(GameController owner)
	{
		this.tick = 0;
		this.sequence = 0;
		this.stepIndex = 0;
		this.active = false;
		this.pending = false;
		this.done = false;
		
		this.owner = owner;
	}
	
	/**
	 * Resets the cursor and per-step state, marks the chosen sequence as runnable and turns
	 * playback on; sequence must index an array built by the last loadScript.
	 */
	public final void start(boolean paused, int sequence)
	{
		this.tick = 0;
		this.repeatCount = 0;
		this.sequence = sequence;
		this.stepIndex = 0;
		this.sequenceActive[this.sequence] = true;
		this.pending = false;
		// done is cleared here but never by nextStep, so start is the only place that resets it
		// whatever its value.
		this.done = false;
		this.setActive(true);
	}
	
	/**
	 * Every change of active goes through here so MainCanvas lock 3 follows it: setting locks,
	 * clearing unlocks.
	 */
	public final void setActive(boolean active)
	{
		this.active = active;
		if(this.active)
			MainCanvas.lock(3);
		else
			MainCanvas.unlock(3);
	}

	public final boolean isActive()
	{
		return this.active;
	}

	/**
	 * Drops the previous script and builds the one for scriptId; an id with no case keeps the
	 * zero-length arrays from allocateSequences(0), leaving no sequence for start to mark.
	 */
	public final void loadScript(byte scriptId)
	{
		this.stepOpcodes = null;
		this.sequenceActive = null;
		this.stepArgs = null;
		this.stepValues = null;
		this.allocateSequences(0);
		switch(scriptId)
		{
			// Begins with 102, so on map 1 or 2 an already cleared map jumps to state 42 instead
			// of playing; otherwise text boxes, waits, hero turns and moves, and bullet placements
			// alternate until 101.
			case 1:
				this.allocateSequences(1);
				this.allocateSteps(0, 100);
				this.setStep(0, 0, 102, (byte)0, 0);
				this.setStep(0, 1, 1, (byte)1, 1);
				this.setStep(0, 2, 2, (byte)0, 5);
				this.setStep(0, 3, 201, (byte)0, 0);
				this.setStep(0, 4, 2, (byte)0, 5);
				this.setStep(0, 5, 201, (byte)1, 0);
				this.setStep(0, 6, 2, (byte)0, 5);
				this.setStep(0, 7, 201, (byte)2, 0);
				this.setStep(0, 8, 2, (byte)0, 5);
				this.setStep(0, 9, 1, (byte)1, 2);
				this.setStep(0, 10, 2, (byte)0, 5);
				this.setStep(0, 11, 202, (byte)0, 1);
				this.setStep(0, 12, 2, (byte)0, 5);
				this.setStep(0, 13, 1, (byte)1, 3);
				this.setStep(0, 14, 2, (byte)0, 5);
				this.setStep(0, 15, 3, (byte)4, 12);
				this.setStep(0, 16, 2, (byte)0, 15);
				this.setStep(0, 17, 1, (byte)1, 4);
				this.setStep(0, 18, 2, (byte)0, 5);
				this.setStep(0, 19, 3, (byte)2, 10);
				this.setStep(0, 20, 3, (byte)3, 10);
				this.setStep(0, 21, 3, (byte)4, 10);
				this.setStep(0, 22, 3, (byte)5, 10);
				this.setStep(0, 23, 3, (byte)2, 11);
				this.setStep(0, 24, 3, (byte)3, 11);
				this.setStep(0, 25, 3, (byte)4, 11);
				this.setStep(0, 26, 3, (byte)5, 11);
				this.setStep(0, 27, 2, (byte)0, 15);
				this.setStep(0, 28, 1, (byte)1, 5);
				this.setStep(0, 29, 2, (byte)0, 5);
				this.setStep(0, 30, 3, (byte)3, 13);
				this.setStep(0, 31, 2, (byte)0, 15);
				this.setStep(0, 32, 1, (byte)1, 6);
				this.setStep(0, 33, 2, (byte)0, 5);
				this.setStep(0, 34, 202, (byte)0, 1);
				this.setStep(0, 35, 2, (byte)0, 5);
				this.setStep(0, 36, 201, (byte)3, 0);
				this.setStep(0, 37, 2, (byte)0, 5);
				this.setStep(0, 38, 202, (byte)0, 1);
				this.setStep(0, 39, 201, (byte)2, 0);
				this.setStep(0, 40, 1, (byte)1, 7);
				this.setStep(0, 41, 2, (byte)0, 5);
				this.setStep(0, 42, 3, (byte)3, 10);
				this.setStep(0, 43, 3, (byte)4, 10);
				this.setStep(0, 44, 3, (byte)5, 10);
				this.setStep(0, 45, 3, (byte)3, 11);
				this.setStep(0, 46, 3, (byte)5, 11);
				this.setStep(0, 47, 3, (byte)3, 12);
				this.setStep(0, 48, 3, (byte)4, 12);
				this.setStep(0, 49, 3, (byte)5, 12);
				this.setStep(0, 50, 1, (byte)1, 8);
				this.setStep(0, 51, 2, (byte)0, 5);
				this.setStep(0, 52, 4, (byte)4, 10);
				this.setStep(0, 53, 4, (byte)5, 10);
				this.setStep(0, 54, 2, (byte)0, 5);
				this.setStep(0, 55, 1, (byte)1, 9);
				this.setStep(0, 56, 2, (byte)0, 5);
				// The ten opcode 5 steps from here each add one candle, separated by waits of 5,
				// 4, 3, 2 and then 1 repeated.
				this.setStep(0, 57, 5, (byte)0, 1);
				this.setStep(0, 58, 2, (byte)0, 5);
				this.setStep(0, 59, 5, (byte)0, 1);
				this.setStep(0, 60, 2, (byte)0, 4);
				this.setStep(0, 61, 5, (byte)0, 1);
				this.setStep(0, 62, 2, (byte)0, 3);
				this.setStep(0, 63, 5, (byte)0, 1);
				this.setStep(0, 64, 2, (byte)0, 2);
				this.setStep(0, 65, 5, (byte)0, 1);
				this.setStep(0, 66, 2, (byte)0, 1);
				this.setStep(0, 67, 5, (byte)0, 1);
				this.setStep(0, 68, 2, (byte)0, 1);
				this.setStep(0, 69, 5, (byte)0, 1);
				this.setStep(0, 70, 2, (byte)0, 1);
				this.setStep(0, 71, 5, (byte)0, 1);
				this.setStep(0, 72, 2, (byte)0, 1);
				this.setStep(0, 73, 5, (byte)0, 1);
				this.setStep(0, 74, 2, (byte)0, 1);
				this.setStep(0, 75, 5, (byte)0, 1);
				this.setStep(0, 76, 2, (byte)0, 1);
				this.setStep(0, 77, 1, (byte)1, 10);
				this.setStep(0, 78, 101, (byte)0, 0);
				break;
			// Grants items with opcode 6 before the 102 check at step 9, so those grants happen
			// even when the cleared branch leaves for state 42.
			case 2:
				this.allocateSequences(1);
				this.allocateSteps(0, 100);
				this.setStep(0, 0, 1, (byte)2, 1);
				this.setStep(0, 1, 2, (byte)0, 5);
				this.setStep(0, 2, 6, (byte)4, 3);
				this.setStep(0, 3, 2, (byte)0, 5);
				this.setStep(0, 4, 6, (byte)1, 3);
				this.setStep(0, 5, 2, (byte)0, 5);
				this.setStep(0, 6, 6, (byte)3, 3);
				this.setStep(0, 7, 2, (byte)0, 5);
				this.setStep(0, 8, 1, (byte)2, 2);
				this.setStep(0, 9, 102, (byte)0, 0);
				this.setStep(0, 10, 2, (byte)0, 5);
				this.setStep(0, 11, 3, (byte)5, 5);
				this.setStep(0, 12, 2, (byte)0, 15);
				this.setStep(0, 13, 201, (byte)1, 0);
				this.setStep(0, 14, 202, (byte)0, 1);
				this.setStep(0, 15, 2, (byte)0, 5);
				this.setStep(0, 16, 201, (byte)3, 0);
				this.setStep(0, 17, 202, (byte)0, 3);
				this.setStep(0, 18, 1, (byte)2, 3);
				// Opcode 7 re-sends message 11 on every call until an outside nextStep moves past
				// it.
				this.setStep(0, 19, 7, (byte)0, 11);
				this.setStep(0, 20, 2, (byte)0, 10);
				this.setStep(0, 21, 1, (byte)2, 4);
				this.setStep(0, 22, 7, (byte)0, 13);
				this.setStep(0, 23, 2, (byte)0, 10);
				this.setStep(0, 24, 1, (byte)2, 5);
				this.setStep(0, 25, 2, (byte)0, 5);
				this.setStep(0, 26, 201, (byte)3, 0);
				this.setStep(0, 27, 202, (byte)0, 1);
				this.setStep(0, 28, 201, (byte)1, 0);
				this.setStep(0, 29, 3, (byte)7, 6);
				this.setStep(0, 30, 2, (byte)0, 15);
				this.setStep(0, 31, 1, (byte)2, 6);
				this.setStep(0, 32, 7, (byte)0, 16);
				this.setStep(0, 33, 2, (byte)0, 10);
				this.setStep(0, 34, 1, (byte)2, 8);
				this.setStep(0, 35, 101, (byte)0, 0);
				break;
			case 4:
				this.allocateSequences(1);
				this.allocateSteps(0, 100);
				this.setStep(0, 0, 1, (byte)4, 1);
				this.setStep(0, 1, 1, (byte)4, 2);
				this.setStep(0, 2, 101, (byte)0, 0);
				break;
			case 5:
				this.allocateSequences(1);
				this.allocateSteps(0, 100);
				this.setStep(0, 0, 1, (byte)5, 1);
				this.setStep(0, 1, 2, (byte)0, 5);
				this.setStep(0, 2, 3, (byte)11, 12);
				this.setStep(0, 3, 2, (byte)0, 15);
				this.setStep(0, 4, 1, (byte)5, 2);
				this.setStep(0, 5, 101, (byte)0, 0);
				break;
			case 6:
				this.allocateSequences(1);
				this.allocateSteps(0, 100);
				this.setStep(0, 0, 1, (byte)6, 1);
				this.setStep(0, 1, 2, (byte)0, 5);
				this.setStep(0, 2, 101, (byte)0, 0);
				break;
			case 8:
				this.allocateSequences(1);
				this.allocateSteps(0, 100);
				this.setStep(0, 0, 1, (byte)8, 1);
				this.setStep(0, 1, 2, (byte)0, 5);
				this.setStep(0, 2, 101, (byte)0, 0);
				break;
			case 13:
				this.allocateSequences(1);
				this.allocateSteps(0, 100);
				this.setStep(0, 0, 1, (byte)13, 1);
				this.setStep(0, 1, 2, (byte)0, 5);
				this.setStep(0, 2, 6, (byte)2, 2);
				this.setStep(0, 3, 101, (byte)0, 0);
				break;
			case 16:
				this.allocateSequences(1);
				this.allocateSteps(0, 100);
				this.setStep(0, 0, 1, (byte)16, 1);
				this.setStep(0, 1, 2, (byte)0, 5);
				this.setStep(0, 2, 101, (byte)0, 0);
				break;
			case 18:
				this.allocateSequences(1);
				this.allocateSteps(0, 100);
				this.setStep(0, 0, 1, (byte)18, 1);
				this.setStep(0, 1, 2, (byte)0, 5);
				this.setStep(0, 2, 101, (byte)0, 0);
				break;
			case 20:
				// Builds two sequences and start chooses which one runs; sequence 1 ends with
				// opcode 10 rather than 101.
				this.allocateSequences(2);
				this.allocateSteps(0, 100);
				this.setStep(0, 0, 1, (byte)20, 1);
				this.setStep(0, 1, 2, (byte)0, 5);
				this.setStep(0, 2, 101, (byte)0, 0);
				this.allocateSteps(1, 100);
				this.setStep(1, 0, 1, (byte)20, 2);
				this.setStep(1, 1, 2, (byte)0, 5);
				this.setStep(1, 2, 8, (byte)0, 0);
				this.setStep(1, 3, 2, (byte)0, 3);
				this.setStep(1, 4, 9, (byte)0, 0);
				this.setStep(1, 5, 2, (byte)0, 5);
				this.setStep(1, 6, 1, (byte)20, 3);
				this.setStep(1, 7, 10, (byte)0, 0);
				break;
		}
	}

	/**
	 * Writes one step into the three parallel arrays at the same [sequence][index]; index must be
	 * below 100, the row size given by allocateSteps.
	 */
	private void setStep(int sequence, int index, int opcode, byte arg, int value)
	{
		this.stepOpcodes[sequence][index] = opcode;
		this.stepArgs[sequence][index] = arg;
		this.stepValues[sequence][index] = value;
	}

	/**
	 * Each sequence first gets a one-slot placeholder row that allocateSteps replaces.
	 */
	private void allocateSequences(int count)
	{
		this.sequenceActive = new boolean[count];
		this.stepOpcodes = new int[count][1];
		this.stepArgs = new byte[count][1];
		this.stepValues = new int[count][1];
	}

	// The size argument is ignored; every sequence gets 100 steps.
	private void allocateSteps(int sequence, int size)
	{
		this.stepOpcodes[sequence] = new int[100];
		this.stepArgs[sequence] = new byte[100];
		this.stepValues[sequence] = new int[100];
	}

	/**
	 * Runs at most one opcode per call and is meant to be polled; an unknown opcode, including the
	 * 0 left in unwritten slots, does nothing and does not advance.
	 */
	public final void step()
	{
		if(this.sequence < 0 || !this.active || !this.sequenceActive[this.sequence])
			return;
		switch(this.stepOpcodes[this.sequence][this.stepIndex])
		{
			default:
				break;

			// Ends the script: clears the sequence, rewinds to sequence 0 step 0, records and
			// saves progress on map 1 or 2, adds flag 3 on map 4 if it is missing, then turns
			// playback off.
			case 101: 
				this.sequenceActive[this.sequence] = false;
				this.sequence = 0;
				this.stepIndex = 0;
				switch(GameController.mapId)
				{
					case 1:
						owner.data.firstMapCleared = true;
						owner.data.save();
						break;

					case 2:
						owner.data.secondMapCleared = true;
						owner.data.save();
						break;

					case 4:
					{
						FlagSet flags;
						if(!(flags = owner.game.flags).contains((byte)3) && GameController.mapId == 4)
							flags.add((byte)3);
						break;
					}
				}
				this.setActive(false);
				break;

			// The check runs once, guarded by done. On map 1 or 2 with the cleared flag already
			// saved it enters state 42 without advancing, otherwise it advances. On any other map
			// it neither advances nor checks again, so the script stays on this step.
			case 102:
				if(!this.done)
				{
					switch(GameController.mapId)
					{
					case 1:
						if(owner.data.firstMapCleared)
						{
							owner.game.enterState(42);
						}
						else{
							nextStep();
						}
						break;
					case 2:
						if(owner.data.secondMapCleared)
						{
							owner.game.enterState(42);
						}
						else{
							nextStep();
						}
						break;
					default:
						break;
					}
					this.done = true;
				}
				break;
				

			// Stops playback and enters state 36 without advancing; the cursor stays here until
			// start resets it.
			case 10:
				this.setActive(false);
				owner.game.enterState(36);
				break;

			case 9:
				GameScreen.showMessage(0, "\u83B7\u5F97\u751F\u547D\u4E4B\u6C34");
				this.nextStep();
				break;

			case 8:
				owner.notifyPlayer();
				this.nextStep();
				break;

			case 7:
				// No nextStep here, so the message is shown again on every call.
				GameScreen.showMessage(this.stepValues[this.sequence][this.stepIndex], null);
				break;

			case 6:
			{
				// arg picks the itemCounts slot and value is added to it; in script 2, arg 4 with
				// value 3 adds 3 to itemCounts[4].
				owner.data.itemCounts[stepArgs[sequence][stepIndex]] += stepValues[sequence][stepIndex];
				String itemName = "";
				switch(stepArgs[sequence][stepIndex])
				{
				case 0:
					itemName="时间粉";
					break;
				case 1:
					itemName="显形粉";
					break;
				case 2:
					itemName="光芒粉";
					break;
				case 3:
					itemName="具象粉";
					break;
				case 4:
					itemName="空间粉";
					break;
				case 5:
					itemName="标记旗";
					break;
				// An arg with no case leaves the name empty, but the count is still updated.
				default:
					break;
				}
				GameScreen.showMessage(0, "获得" + stepValues[sequence][stepIndex] + "个" + itemName);
				this.nextStep();
				break;
			}


			case 5:
				// value is added to candles; script 1 always passes 1.
				owner.data.candles += this.stepValues[this.sequence][this.stepIndex];
				this.nextStep();
				break;

			case 4:
				// arg and value pick the unit's row and column; only a present unit with animation
				// 16 gets showDelay 1, and the script advances either way.
				if(owner.units[this.stepArgs[this.sequence][this.stepIndex]][this.stepValues[this.sequence][this.stepIndex]] != null && owner.units[this.stepArgs[this.sequence][this.stepIndex]][this.stepValues[this.sequence][this.stepIndex]].getAnimation() == 16)
					owner.units[this.stepArgs[this.sequence][this.stepIndex]][this.stepValues[this.sequence][this.stepIndex]].showDelay = 1;
				this.nextStep();
				break;

			case 3:
			{
				boolean placed = false;
				// Uses the first of the 8 slots that is hidden with no pending showDelay; placed
				// blocks later matches, and if no slot is free nothing is placed but the step
				// still advances.
				for(int slot = 0; slot < 8; slot++)
					if(!placed && !owner.bullets[slot].isVisible() && owner.bullets[slot].showDelay == 0)
					{
						// Tile coordinates become pixels by shifting left 5 (times 32): arg 4,
						// value 12 gives (128, 384).
						owner.bullets[slot].pixelX = this.stepArgs[this.sequence][this.stepIndex] << 5;
						owner.bullets[slot].pixelY = this.stepValues[this.sequence][this.stepIndex] << 5;
						owner.bullets[slot].setAction((byte)0);
						owner.bullets[slot].showDelay = 1;
						placed = true;
					}

				this.nextStep();
				break;
			}

			case 201:
				owner.hero.setFacing(this.stepArgs[this.sequence][this.stepIndex]);
				owner.hero.setAction((byte)0);
				this.nextStep();
				break;

			// Moves the hero value times. act starts a move and sets done; later calls wait for
			// moveTimer to reach 0, then either advance once repeatCount reaches value or clear
			// done to act again. Because nextStep leaves done set, arriving with done true first
			// waits for moveTimer 0 and then clears done, so repeatCount still starts at zero.
			case 202:
				if(!this.done)
				{
					owner.hero.act();
					this.done = true;
					this.repeatCount++;
					break;
				}
				if(owner.hero.moveTimer == 0)
				{
					if(this.repeatCount >= this.stepValues[this.sequence][this.stepIndex])
					{
						this.nextStep();
						break;
					}
					this.done = false;
				}
				break;

			// The step advances only once tick exceeds value, so value 5 takes seven calls: six
			// that raise tick from 0 to 6, then the call that sees 6 > 5.
			case 2:
				if(this.tick > this.stepValues[this.sequence][this.stepIndex])
				{
					this.nextStep();
					break;
				}

				this.tick++;
				break;

			// Opens the text box "/d_process_<arg>.ugt", passing value, exactly once; pending
			// blocks reopening and only nextStep clears it, so moving on needs an outside nextStep
			// call.
			case 1:
				if(!this.pending)
				{
					_Project.instance.canvas.game.showTextBox("/d_process_" + this.stepArgs[this.sequence][this.stepIndex] + ".ugt", (byte)5, this.stepValues[this.sequence][this.stepIndex]);
					this.pending = true;
				}
				break;
		}
	}

	/**
	 * Moves to the next step and clears the tick, repeatCount and text-box latch but leaves done
	 * as it is; it is the only way past opcodes 1 and 7.
	 */
	public final void nextStep()
	{
		this.tick = 0;
		this.repeatCount = 0;
		this.pending = false;
		this.stepIndex++;
	}

	private GameController owner;
	private boolean active;
	/**
	 * Set once opcode 1 has shown its text box; cleared by nextStep.
	 */
	private boolean pending;
	/**
	 * One-shot latch shared by opcodes 102 and 202; reset by start and by opcode 202.
	 */
	private boolean done;
	/**
	 * Number of hero moves made in the current 202 step.
	 */
	private int repeatCount;
	/**
	 * Calls spent so far in the current opcode 2 wait.
	 */
	private int tick;
	private int sequence;
	private int stepIndex;
	/**
	 * Indexed [sequence][step]; stepArgs and stepValues hold the operands of the same step.
	 */
	private int stepOpcodes[][];
	private byte stepArgs[][];
	private int stepValues[][];
	/**
	 * Per-sequence run flag, set by start and cleared by opcode 101.
	 */
	private boolean sequenceActive[];
}
