/*
 * Runs a four-item in-game shop that is paid for by text message: it shows a menu and a
 * confirmation screen, sends the message on a background thread, then shows the result. The
 * constructor works out how many messages each item needs from the carrier settings. It also loads
 * the per-item sent counts and unlock flags from the record store. setState opens the screen, and
 * paint and handleKey then step through the same state byte: 0 menu, 1 confirm, 2 waiting, 3
 * result. onSmsSent counts each delivered message, grants the item once its count is reached, and
 * saves both this record and the game data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds one screen per game controller, and its static record store handle is shared by every
 * instance. Each save or load method reopens the handle and sets it back to null when done.
 */
public final class PaymentScreen {
	private GameScreen gameScreen;
	private GameController controller;
	private int smsPrice = 0;
	private int smsPriceLong = 0;
	private SmsConfig config;
	private String[] commands;
	private String[] ports;
	private int carrierType;
	private String[] channelInfo;
	private String[] productCodes;
	/**
	 * Messages needed per item, indexed like every other four-slot array here. The constructor
	 * overwrites all four from the message price, so these starting values only apply to the text
	 * built before that point.
	 */
	private int[] requiredCounts = new int[]{1, 1, 1, 1};
	/**
	 * Messages already sent toward each item. This is persisted as one byte per item, so it must
	 * stay within byte range.
	 */
	private byte[] sentCounts = new byte[4];
	/**
	 * Total charge per item, used only to fill in the detail texts.
	 */
	private int[] totalPrices = new int[]{2, 2, 2, 4};
	private boolean[] unlocked = new boolean[4];
	private static RecordStore store;
	private boolean savedFlag;
	private int returnState;
	/**
	 * Screen state: 0 menu, 1 confirmation, 2 waiting for the send result, 3 result. It is -1 when
	 * setState gets an unknown mode, and then paint and handleKey do nothing.
	 */
	private byte state;
	/**
	 * Index of the current item. Several methods use it to index the four-slot arrays, so it must
	 * be 0 to 3 whenever those run.
	 */
	private byte selected;
	/**
	 * True when confirmation was reached from the menu, so that backing out returns to the menu
	 * instead of to the saved game state.
	 */
	private boolean fromMenu;
	private String[][] descriptions;
	private ScrollText[] detailTexts;
	private Image menuImage;
	private Image menuSelectedImage;
	private String[] resultLines;
	/**
	 * Set by onSmsSent when an item's count is reached and cleared before each send. handleKey
	 * reads it in state 2 because items 0 to 2 reset their count to zero on completion.
	 */
	private boolean purchaseCompleted;

	public PaymentScreen(GameScreen gameScreen, GameController controller) {
		this.gameScreen = gameScreen;
		this.controller = controller;
		this.descriptions = new String[4][];
		this.descriptions[0] = ImageLoader.wrapText("\u8c6a\u534e\u5927\u793c\u5305\uff0c\u6240\u6709\u9053\u5177\u90fd\u589e\u52a010\u4e2a", MainCanvas.font, 200);
		this.descriptions[1] = ImageLoader.wrapText("\u6240\u6709\u9677\u9631\u5168\u90e8\u5f00\u542f\uff0c\u8ba9\u4f60\u8f7b\u677e\u62b5\u8fbe\u7ec8\u70b9\u3002", MainCanvas.font, 200);
		this.descriptions[2] = ImageLoader.wrapText("\u663e\u5f62\u7c89\u6570\u91cf\u589e\u52a025\u4e2a\uff0c\u7279\u4ef7\u671f\u95f4\u8d60\u90015\u4e2a\u5177\u8c61\u7c89", MainCanvas.font, 200);
		this.descriptions[3] = ImageLoader.wrapText("\u5f00\u901a\u5168\u90e8\u5267\u60c5\uff0c\u4f53\u9a8c\u4e30\u5bcc\u6e38\u620f\u5185\u5bb9", MainCanvas.font, 200);
		this.detailTexts = new ScrollText[4];
		// Each detail text is built from totalPrices and requiredCounts at this point, before the
		// counts are recalculated further down.
		this.detailTexts[0] = new ScrollText((byte)11, (new StringBuffer("\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u793a\u4f8b\u670d\u52a1\u5546\u63d0\u4f9b\u7684\u5168\u80fd\u52a9\u7406\u4e1a\u52a1\uff0c\u4fe1\u606f\u8d39")).append(this.totalPrices[0] / this.requiredCounts[0]).append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u9700\u8981\u53d1\u9001").append(this.requiredCounts[0]).append("\u6761\u77ed\u4fe1\uff0c\u5171").append(this.totalPrices[0]).append("\u5143\u3002\u7ee7\u7eed\u70b9\u64ad\u83b7\u53d6\u6e38\u620f\u77ed\u4fe1\u653b\u7565\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4000000000\u3002").append("\u6240\u6709\u7269\u54c17\u6298\uff0c\u5e76\u63d0\u9ad83\u500d\u6389\u5b9d\u7387\uff08\u83b7\u53d6\u79d8\u5b9d\u4e0d\u518d\u56f0\u96be\uff09\u70b9\u51fb\u786e\u8ba4\u5f00\u59cb\u6210\u4e3a\u5e78\u8fd0\u8fbe\u4eba\uff01").toString(), 14, 44, 193, 160, false);
		this.detailTexts[1] = new ScrollText((byte)11, (new StringBuffer("\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u793a\u4f8b\u670d\u52a1\u5546\u63d0\u4f9b\u7684\u5168\u80fd\u52a9\u7406\u4e1a\u52a1\uff0c\u4fe1\u606f\u8d39")).append(this.totalPrices[1] / this.requiredCounts[1]).append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u9700\u8981\u53d1\u9001").append(this.requiredCounts[1]).append("\u6761\u77ed\u4fe1\uff0c\u5171").append(this.totalPrices[1]).append("\u5143\u3002\u7ee7\u7eed\u70b9\u64ad\u83b7\u53d6\u6e38\u620f\u77ed\u4fe1\u653b\u7565\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4000000000\u3002").append("\u7537\u4eba\u4e0d\u5e05\u53ef\u4ee5\uff0c\u6ca1\u94b1\u53ef\u4e0d\u884c\uff01\u8d2d\u4e70\u540e\u7acb\u5373\u83b7\u5f978\u4e07\u91d1\u5e01\uff0c4\u4e2a\u4e94\u884c\u7b26\u3002\u70b9\u51fb\u786e\u8ba4\u7acb\u5373\u6210\u4e3a\u4e00\u65b9\u5bcc\u8d3e\uff01").toString(), 14, 44, 193, 160, false);
		this.detailTexts[2] = new ScrollText((byte)11, (new StringBuffer("\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u793a\u4f8b\u670d\u52a1\u5546\u63d0\u4f9b\u7684\u5168\u80fd\u52a9\u7406\u4e1a\u52a1\uff0c\u4fe1\u606f\u8d39")).append(this.totalPrices[2] / this.requiredCounts[2]).append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u9700\u8981\u53d1\u9001").append(this.requiredCounts[2]).append("\u6761\u77ed\u4fe1\uff0c\u5171").append(this.totalPrices[2]).append("\u5143\u3002\u7ee7\u7eed\u70b9\u64ad\u83b7\u53d6\u6e38\u620f\u77ed\u4fe1\u653b\u7565\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4000000000\u3002").append("\u8ba9\u4f60\u5feb\u901f\u767b\u9876\uff0c\u5148\u4eba\u4e00\u6b65\u3002\u6bcf\u8d2d\u4e70\u4e00\u6b21\u589e\u52a0\u6740\u654c\u7ecf\u9a8c1\u500d\u3002\u5e76\u8d60\u90012\u4e07\u91d1\u5e01\uff0c1\u679a\u4e94\u884c\u7b26\u3002\u6b7b\u4ea1\u540e\u4e0d\u518d\u6709\u4efb\u4f55\u635f\u5931\uff08\u9996\u6b21\u5f00\u901a\uff09\u3002\u70b9\u51fb\u786e\u8ba4\u83b7\u5f97\u8d85\u503c\u4eab\u53d7\uff01").toString(), 14, 44, 193, 160, false);
		this.detailTexts[3] = new ScrollText((byte)11, (new StringBuffer("\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u793a\u4f8b\u670d\u52a1\u5546\u63d0\u4f9b\u7684\u5168\u80fd\u52a9\u7406\u4e1a\u52a1\uff0c\u4fe1\u606f\u8d39")).append(this.totalPrices[3] / this.requiredCounts[3]).append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u9700\u8981\u53d1\u9001").append(this.requiredCounts[3]).append("\u6761\u77ed\u4fe1\uff0c\u5171").append(this.totalPrices[3]).append("\u5143\u3002\u7ee7\u7eed\u70b9\u64ad\u83b7\u53d6\u6e38\u620f\u77ed\u4fe1\u653b\u7565\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4000000000\u3002").append("\u7acb\u5373\u83b7\u5f97\u795e\u4e34\u91d1\u4e39\uff08\u53cc\u500d\u653b\u51fb\uff09\uff0c\u7d2b\u971c\u4e91\u829d\uff0c\u51e4\u7fbd\uff08\u65e0\u9650\u84dd\uff09\u6548\u679c\uff0c\u6301\u7eed300\u79d2\u3002\uff08\u963f\u5fc6\u8fd9\u4e0b\u725b\u903c\u4e86\uff01\uff09").toString(), 14, 44, 193, 160, false);
		this.config = new SmsConfig(_Project.instance);
		this.carrierType = SmsConfig.getCarrierType();
		this.commands = new String[4];
		this.ports = new String[4];
		// Item slots are mapped to command indices 1, 2, 3 and 4 as slot 0 to 1, slot 2 to 2, slot
		// 3 to 3 and slot 1 to 4. Element 0 of each result is the message text and element 1 is
		// the number it is sent to.
		this.commands[0] = this.config.getCommand(1, 160)[0];
		this.ports[0] = this.config.getCommand(1, 160)[1];
		this.commands[2] = this.config.getCommand(2, 160)[0];
		this.ports[2] = this.config.getCommand(2, 160)[1];
		this.commands[3] = this.config.getCommand(3, 160)[0];
		this.ports[3] = this.config.getCommand(3, 160)[1];
		this.commands[1] = this.config.getCommand(4, 160)[0];
		this.ports[1] = this.config.getCommand(4, 160)[1];
		// Sets the per-message price used to split each item's total into messages. Every branch
		// sets a nonzero price, so the divisions below cannot divide by zero.
		if(this.carrierType == 1) {
			this.smsPrice = 2;
			this.smsPriceLong = 4;
		} else {
			// For other carriers, channelInfo[0] chooses the price here and is also the first word
			// of the message. channelInfo[1] is the number the message is sent to.
			this.channelInfo = SmsConfig.getChannelInfo(2);
			if(this.channelInfo[0].equals("1")) {
				this.smsPrice = 2;
				this.smsPriceLong = 2;
			} else {
				this.smsPrice = 1;
				this.smsPriceLong = 1;
			}
		}

		// Example: a carrier type of 1 gives prices 2 and 4, so each item needs one message. A
		// channel flag of "1" gives 1, 1, 1 and 2 messages. Any other flag gives a price of 1, so
		// items need 2, 2, 2 and 4 messages.
		this.requiredCounts[0] = 2 / this.smsPrice;
		this.requiredCounts[1] = 2 / this.smsPrice;
		this.requiredCounts[2] = 2 / this.smsPrice;
		this.requiredCounts[3] = 4 / this.smsPriceLong;
		this.productCodes = new String[4];
		this.productCodes[0] = "03";
		this.productCodes[1] = "06";
		this.productCodes[2] = "01";
		this.productCodes[3] = "10";
		// The store is closed before it is reset and reopened. If reading record 1 throws, the
		// exception is swallowed, no reset happens, and loadProgress still runs.
		if((store = SaveData.openStore("p16Pay")) != null) {
			try {
				byte[] record;
				// A first byte of -1 marks a fresh record that still needs defaults
				record = store.getRecord(1);
				store.closeRecordStore();
				if(record[0] == -1) {
					this.resetSaveData();
				}
			} catch (Exception e) {
				;
			}
		}

		this.loadProgress();
	}

	public final void onSmsSent() {
		// Counts a message only while the item's count is below its requirement. Item 3 keeps its
		// count at the requirement after completing, so later calls for it change nothing and save
		// nothing.
		if(this.sentCounts[this.selected] + 1 <= this.requiredCounts[this.selected]) {
			byte item = this.selected;
			this.sentCounts[item]++;
			if(this.sentCounts[item] == this.requiredCounts[item]) {
				this.purchaseCompleted = true;
				// Items 0 to 2 reset their count to zero so they can be bought again. Item 3 only
				// sets its unlock flag and is bought once.
				switch(item) {
					case 0:
						this.sentCounts[item] = 0;

						// Adds 10 to each of the first six entries of itemCounts.
						for(int slot = 0; slot < 6; ++slot) {
							this.controller.data.itemCounts[slot] += 10;
						}
						break;
					case 1:
						// Walks the unit grid in 32-pixel cells across the map. For each unit
						// whose animation is 16, it sets showDelay to 1. Example: a 320 by 256 map
						// gives 10 columns by 8 rows.
						for(int col = 0; col < GameController.map.getPixelWidth() / 32; ++col) {
							for(int row = 0; row < GameController.map.getPixelHeight() / 32; ++row) {
								if(this.controller.units[col][row] != null && this.controller.units[col][row].getAnimation() == 16) {
									this.controller.units[col][row].showDelay = 1;
								}
							}
						}

						this.sentCounts[item] = 0;
						break;
					case 2:
						this.sentCounts[item] = 0;
						this.controller.data.itemCounts[1] += 25;
						this.sentCounts[item] = 0;
						this.controller.data.itemCounts[3] += 5;
						break;
					case 3:
						this.unlocked[item] = true;
						break;
					default:
						break;
				}
			}

			// Both saves run after every counted message, not only on completion, so a partial
			// count survives a restart.
			this.saveProgress();
			this.controller.data.save();
		}
	}

	/**
	 * Writes the 9-byte record with the flag forced to false, followed by the current counts and
	 * flags. It is called from the constructor before loading, when all of those are still zero or
	 * false.
	 */
	private void resetSaveData() {
		if((store = SaveData.openStore("p16Pay")) != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			try {
				// The flag is written as false here even if savedFlag is true, unlike
				// saveProgress.
				out.writeBoolean(false);

				int index;
				for(index = 0; index < this.sentCounts.length; ++index) {
					out.writeByte(this.sentCounts[index]);
				}

				for(index = 0; index < this.unlocked.length; ++index) {
					out.writeBoolean(this.unlocked[index]);
				}

				out.close();
				byte[] data = bytes.toByteArray();
				// Overwrites record 1, which must already exist. If setRecord throws, the
				// exception is swallowed and nothing is saved.
				store.setRecord(1, data, 0, data.length);
				store.closeRecordStore();
			} catch (Exception e) {
				;
			}
		}

		store = null;
	}

	/**
	 * Stores the savedFlag byte, four count bytes and four unlock bytes in record 1. loadProgress
	 * reads the same layout back.
	 */
	private void saveProgress() {
		if((store = SaveData.openStore("p16Pay")) != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			try {
				// Record layout: flag, sent counts, unlock flags
				out.writeBoolean(this.savedFlag);

				int index;
				for(index = 0; index < this.sentCounts.length; ++index) {
					out.writeByte(this.sentCounts[index]);
				}

				for(index = 0; index < this.unlocked.length; ++index) {
					out.writeBoolean(this.unlocked[index]);
				}

				out.close();
				byte[] data = bytes.toByteArray();
				store.setRecord(1, data, 0, data.length);
				store.closeRecordStore();
			} catch (Exception e) {
				;
			}
		}

		store = null;
	}

	/**
	 * Reads the record in exactly the order saveProgress writes it. If any read throws, the fields
	 * that were not yet read keep their current values.
	 */
	private void loadProgress() {
		if((store = SaveData.openStore("p16Pay")) != null) {
			try {
				byte[] record = store.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				this.savedFlag = in.readBoolean();

				int index;
				for(index = 0; index < this.sentCounts.length; ++index) {
					this.sentCounts[index] = in.readByte();
				}

				for(index = 0; index < this.unlocked.length; ++index) {
					this.unlocked[index] = in.readBoolean();
				}

				in.close();
				store.closeRecordStore();
			} catch (Exception e) {
				;
			}
		}

		store = null;
	}

	/**
	 * Remembers the current game state so a plain back can restore it, then switches the game to
	 * state 100. Modes 0 to 3 open confirmation for that item directly. Mode 127 opens the menu
	 * and loads its two images. Any other mode leaves the state at -1.
	 */
	public final void setState(byte mode) {
		this.returnState = GameController.currentState;
		GameController.setCurrentState(100);
		this.state = -1;
		this.selected = -1;
		this.fromMenu = false;
		switch(mode) {
			case 0:
				this.state = 1;
				this.selected = 0;
				return;
			case 1:
				this.state = 1;
				this.selected = 1;
				return;
			case 2:
				this.state = 1;
				this.selected = 2;
				return;
			case 3:
				this.state = 1;
				this.selected = 3;
				break;
			case 127:
				UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 160, 110);
				UiRenderer.setPanelState((byte)0);
				this.menuImage = ImageLoader.loadImage("libao");
				this.menuSelectedImage = ImageLoader.loadImage("libao2");
				this.state = 0;
				this.selected = 0;
				this.fromMenu = true;
				return;
			default:
				break;
		}

	}

	/**
	 * The argument is ignored, and the result is always the unlock flag of item 3.
	 */
	public final boolean isRewardUnlocked(byte item) {
		return this.unlocked[3];
	}

	public final void paint(Graphics graphics) {
		switch(this.state) {
			case 0:
				UiRenderer.drawPanel(graphics);

				// Draws four rows 25 pixels apart. The selected row uses a 95 by 17 slice of the
				// highlighted image at y = row * 17, placed one pixel up and left so it stays
				// centred over the 93 by 15 normal slice.
				for(int row = 0; row < 4; ++row) {
					if(this.selected == row) {
						DrawUtil.drawRegion(graphics, this.menuSelectedImage, MainCanvas.maxWidth / 2 - 47, 52 + row * 25, 0, row * 17, 95, 17);
					} else {
						DrawUtil.drawRegion(graphics, this.menuImage, MainCanvas.maxWidth / 2 - 46, 53 + row * 25, 0, row * 15, 93, 15);
					}
				}

				UiRenderer.drawButtons(graphics, (byte)0, (byte)0);
				UiRenderer.drawButtons(graphics, (byte)1, (byte)1);
				break;
			case 1:
				// Clears the screen to black and draws a white title centred at the top. Anchor 17
				// is horizontal centre plus top, and 16777215 is white.
				DrawUtil.fillRect(graphics, 0, 0, MainCanvas.maxWidth, MainCanvas.maxHeight, 0);
				DrawUtil.drawString(graphics, "\u8d2d\u4e70\u786e\u8ba4", MainCanvas.maxWidth / 2, 10, 16777215, 17);
				int line;
				switch(this.selected) {
					case 0:
						for(line = 0; line < this.descriptions[0].length; ++line) {
							// The description lines start at y = 30. The five lines that follow
							// begin one blank line below them, so with a 3-line description and a
							// 12-pixel font the first starts at 30 + 12 * 4 = 78.
							DrawUtil.drawString(graphics, this.descriptions[0][line], MainCanvas.maxWidth / 2 - 100, 30 + line * MainCanvas.fontHeight, 16777215, 0);
						}

						DrawUtil.drawString(graphics, "\u53ea\u9700\u4fe1\u606f\u8d392\u5143", MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[0].length + 1), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer("\u9700\u53d1\u9001")).append(this.requiredCounts[0]).append("\u6761").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[0].length + 2), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer(String.valueOf(this.smsPrice))).append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[0].length + 3), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer("\u60a8\u5df2\u53d1\u9001")).append(this.sentCounts[0]).append("\u6761").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[0].length + 4), 16777215, 17);
						// The remaining count is requiredCounts minus sentCounts for the item, for
						// example 2 - 1 = 1.
						DrawUtil.drawString(graphics, (new StringBuffer("\u8fd8\u9700\u53d1\u9001")).append(this.requiredCounts[0] - this.sentCounts[0]).append("\u6761").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[0].length + 5), 16777215, 17);
						// The red label is drawn at the left and the white one at the right,
						// anchored right plus top (24). The two are handled in handleKey by key -6
						// and key -7.
						DrawUtil.drawBorderedText(graphics, "\u786e\u8ba4", 15, MainCanvas.maxHeight - 10 - MainCanvas.fontHeight, 16711680, 0, 0);
						DrawUtil.drawBorderedText(graphics, "\u8fd4\u56de", MainCanvas.maxWidth - 15, MainCanvas.maxHeight - 10 - MainCanvas.fontHeight, 16777215, 0, 24);
						break;
					case 1:
						for(line = 0; line < this.descriptions[1].length; ++line) {
							DrawUtil.drawString(graphics, this.descriptions[1][line], MainCanvas.maxWidth / 2 - 100, 30 + line * MainCanvas.fontHeight, 16777215, 0);
						}

						DrawUtil.drawString(graphics, "\u53ea\u9700\u4fe1\u606f\u8d392\u5143", MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[1].length + 1), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer("\u9700\u53d1\u9001")).append(this.requiredCounts[1]).append("\u6761").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[1].length + 2), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer(String.valueOf(this.smsPrice))).append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[1].length + 3), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer("\u60a8\u5df2\u53d1\u9001")).append(this.sentCounts[1]).append("\u6761").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[1].length + 4), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer("\u8fd8\u9700\u53d1\u9001")).append(this.requiredCounts[1] - this.sentCounts[1]).append("\u6761").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[1].length + 5), 16777215, 17);
						DrawUtil.drawBorderedText(graphics, "\u786e\u8ba4", 15, MainCanvas.maxHeight - 10 - MainCanvas.fontHeight, 16711680, 0, 0);
						DrawUtil.drawBorderedText(graphics, "\u8fd4\u56de", MainCanvas.maxWidth - 15, MainCanvas.maxHeight - 10 - MainCanvas.fontHeight, 16777215, 0, 24);
						break;
					case 2:
						for(line = 0; line < this.descriptions[2].length; ++line) {
							DrawUtil.drawString(graphics, this.descriptions[2][line], MainCanvas.maxWidth / 2 - 100, 30 + line * MainCanvas.fontHeight, 16777215, 0);
						}

						DrawUtil.drawString(graphics, "\u53ea\u9700\u4fe1\u606f\u8d392\u5143", MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[2].length + 1), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer("\u9700\u53d1\u9001")).append(this.requiredCounts[2]).append("\u6761").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[2].length + 2), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer(String.valueOf(this.smsPrice))).append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[2].length + 3), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer("\u60a8\u5df2\u53d1\u9001")).append(this.sentCounts[2]).append("\u6761").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[2].length + 4), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer("\u8fd8\u9700\u53d1\u9001")).append(this.requiredCounts[2] - this.sentCounts[2]).append("\u6761").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[2].length + 5), 16777215, 17);
						DrawUtil.drawBorderedText(graphics, "\u786e\u8ba4", 15, MainCanvas.maxHeight - 10 - MainCanvas.fontHeight, 16711680, 0, 0);
						DrawUtil.drawBorderedText(graphics, "\u8fd4\u56de", MainCanvas.maxWidth - 15, MainCanvas.maxHeight - 10 - MainCanvas.fontHeight, 16777215, 0, 24);
						break;
					case 3:
						for(line = 0; line < this.descriptions[3].length; ++line) {
							DrawUtil.drawString(graphics, this.descriptions[3][line], MainCanvas.maxWidth / 2 - 100, 30 + line * MainCanvas.fontHeight, 16777215, 0);
						}

						DrawUtil.drawString(graphics, "\u53ea\u9700\u4fe1\u606f\u8d394\u5143", MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[3].length + 1), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer("\u9700\u53d1\u9001")).append(this.requiredCounts[3]).append("\u6761").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[3].length + 2), 16777215, 17);
						// Item 3 shows smsPriceLong where the other items show smsPrice, matching
						// the divisor used for its count.
						DrawUtil.drawString(graphics, (new StringBuffer(String.valueOf(this.smsPriceLong))).append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[3].length + 3), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer("\u60a8\u5df2\u53d1\u9001")).append(this.sentCounts[3]).append("\u6761").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[3].length + 4), 16777215, 17);
						DrawUtil.drawString(graphics, (new StringBuffer("\u8fd8\u9700\u53d1\u9001")).append(this.requiredCounts[3] - this.sentCounts[3]).append("\u6761").toString(), MainCanvas.maxWidth / 2, 30 + MainCanvas.fontHeight * (this.descriptions[3].length + 5), 16777215, 17);
						DrawUtil.drawBorderedText(graphics, "\u786e\u8ba4", 15, MainCanvas.maxHeight - 10 - MainCanvas.fontHeight, 16711680, 0, 0);
						DrawUtil.drawBorderedText(graphics, "\u8fd4\u56de", MainCanvas.maxWidth - 15, MainCanvas.maxHeight - 10 - MainCanvas.fontHeight, 16777215, 0, 24);
						break;
					default:
						break;
				}
				break;
			case 2:
				DrawUtil.fillRect(graphics, 0, 0, MainCanvas.maxWidth, MainCanvas.maxHeight, 0);
				// Shows the sender's result code: 1 is success, 2 and 3 are failure, and 4 is
				// still in progress. Any other value leaves a blank black screen. Each string is
				// drawn twice: a black copy offset by one pixel as a shadow, then a white copy on
				// top.
				switch(SmsSender.sendResult) {
					case 1:
						DrawUtil.drawString(graphics, "\u64cd\u4f5c\u6210\u529f", MainCanvas.maxWidth / 2 + 1, (MainCanvas.maxHeight - MainCanvas.fontHeight) / 2 + 1, 0, 17);
						DrawUtil.drawString(graphics, "\u64cd\u4f5c\u6210\u529f", MainCanvas.maxWidth / 2, (MainCanvas.maxHeight - MainCanvas.fontHeight) / 2, 16777215, 17);
						break;
					case 2:
					case 3:
						DrawUtil.drawString(graphics, "\u64cd\u4f5c\u5931\u8d25", MainCanvas.maxWidth / 2 + 1, (MainCanvas.maxHeight - MainCanvas.fontHeight) / 2 + 1, 0, 17);
						DrawUtil.drawString(graphics, "\u64cd\u4f5c\u5931\u8d25", MainCanvas.maxWidth / 2, (MainCanvas.maxHeight - MainCanvas.fontHeight) / 2, 16777215, 17);
						break;
					case 4:
						DrawUtil.drawString(graphics, "\u6b63\u5728\u8fdb\u884c\uff0c\u8bf7\u7a0d\u540e", MainCanvas.maxWidth / 2 + 1, (MainCanvas.maxHeight - MainCanvas.fontHeight) / 2 + 1, 0, 17);
						DrawUtil.drawString(graphics, "\u6b63\u5728\u8fdb\u884c\uff0c\u8bf7\u7a0d\u540e", MainCanvas.maxWidth / 2, (MainCanvas.maxHeight - MainCanvas.fontHeight) / 2, 16777215, 17);
						break;
					default:
						break;
				}
				break;
			case 3:
				this.drawResult(graphics);
				break;
			default:
				break;
		}

	}

	/**
	 * Draws the wrapped result lines with a one-pixel black shadow. The left label is hidden for
	 * item 3, and handleKey in state 3 ignores key -6 for that item.
	 */
	private void drawResult(Graphics graphics) {
		DrawUtil.fillRect(graphics, 0, 0, MainCanvas.maxWidth, MainCanvas.maxHeight, 0);

		for(int line = 0; line < this.resultLines.length; ++line) {
			DrawUtil.drawString(graphics, this.resultLines[line], 16, 16 + line * MainCanvas.fontHeight, 0, 0);
			DrawUtil.drawString(graphics, this.resultLines[line], 15, 15 + line * MainCanvas.fontHeight, 16777215, 0);
		}

		if(this.selected != 3) {
			DrawUtil.drawBorderedText(graphics, "\u5b9d\u7269\u5546\u57ce", 15, MainCanvas.maxHeight - 15 - MainCanvas.fontHeight, 16711680, 0, 0);
		}

		DrawUtil.drawBorderedText(graphics, "\u8fd4\u56de\u6e38\u620f", MainCanvas.maxWidth - 15, MainCanvas.maxHeight - 15 - MainCanvas.fontHeight, 16777215, 0, 24);
	}

	public final void handleKey(int key) {
		switch(this.state) {
			case 0:
				switch(key) {
					// Leaving the menu drops both menu images and the panel image, then sets the
					// game state to 32 directly without restoring returnState.
					case -7:
						UiRenderer.releasePanelImage();
						this.menuImage = null;
						this.menuSelectedImage = null;
						GameController.currentState = 32;
						break;
					case -6:
					case -5:
					// Both branches do the same thing: they open confirmation for the highlighted
					// row and mark it as reached from the menu.
					case 103:
						switch(this.selected) {
							case 0:
							case 1:
							case 2:
								this.state = 1;
								this.fromMenu = true;
								break;
							default:
								this.state = 1;
								this.fromMenu = true;
								break;
						}
						break;
					case -2:
					case 98:
						// Downward keys stop the selection at index 2, and upward keys stop it at
						// index 0.
						if(this.selected + 1 <= 2) {
							++this.selected;
						}
						break;
					case -1:
					case 116:
						if(this.selected - 1 >= 0) {
							--this.selected;
						}
						break;
					default:
						break;
				}
				break;
			case 1:
				switch(key) {
					case -7:
						if(this.fromMenu) {
							this.state = 0;
							break;
						}

						// Outside the menu, backing out of item 3 moves the game screen from state
						// 32 to state 11. Other items restore the state saved by setState.
						switch(this.selected) {
							case 3:
								this.gameScreen.leaveState(32);
								this.gameScreen.enterState(11);
								break;
							default:
								GameController.currentState = this.returnState;
								break;
						}
						break;
					case -6:
						// Clears the completion flag before sending, so the waiting state can tell
						// a newly finished purchase from an earlier one.
						this.purchaseCompleted = false;
						if(this.carrierType == 1) {
							SmsSender.phoneNumber = this.ports[this.selected];
							SmsSender.messageText = this.commands[this.selected];
						} else {
							SmsSender.phoneNumber = this.channelInfo[1];
							// Builds a space-separated message from the channel flag, fixed
							// tokens, the codes supplied by the configuration, the item's product
							// code and a two-digit item number. For example, selected 2 gives "03"
							// as its product code and "03" as its item number.
							SmsSender.messageText = (new StringBuffer(String.valueOf(this.channelInfo[0]))).append(" 160 005 Z600 ").append(SmsConfig.getProductCode()).append(" ").append(SmsConfig.getChannelCode()).append(" ").append(SmsConfig.getDeviceCode()).append(" ").append(SmsConfig.getVersionCode()).append(" ").append(SmsConfig.getUserCode()).append(" ").append(this.productCodes[this.selected]).append(" 0").append(this.selected + 1).append(" Z600").toString();
						}

						System.out.println((new StringBuffer("\u7aef\u53e3\u53f7")).append(SmsSender.phoneNumber).append("\u4e0a\u884c\u6307\u4ee4").append(SmsSender.messageText).toString());
						(new Thread(new SmsSender())).start();
						this.state = 2;
						break;
					case -2:
					case 98:
						// Scrolls the current item's detail text, and does nothing else.
						this.detailTexts[this.selected].forward();
						break;
					case -1:
					case 116:
						this.detailTexts[this.selected].back();
						break;
					default:
						break;
				}
				break;
			case 2:
				// Waits for the result of the SMS sender thread
				switch(SmsSender.sendResult) {
					case 1:
						// After a successful send, returns to confirmation if more messages are
						// still needed. Example: item 0 with two required messages returns here
						// after the first. After the second, onSmsSent resets the count to 0 but
						// sets purchaseCompleted, so the result screen is shown instead.
						if(this.sentCounts[this.selected] != this.requiredCounts[this.selected] && !this.purchaseCompleted) {
							this.state = 1;
							break;
						}

						switch(this.selected) {
							case 0:
								this.resultLines = ImageLoader.wrapText("\u6240\u6709\u9053\u5177\u83b7\u5f97\u5341\u4e2a", MainCanvas.font, 210);
								break;
							case 1:
								this.resultLines = ImageLoader.wrapText("\u5f53\u524d\u5173\u5361\u6240\u6709\u9677\u9631\u5f00\u542f", MainCanvas.font, 210);
								break;
							case 2:
								this.resultLines = ImageLoader.wrapText("\u83b7\u5f9725\u4e2a\u663e\u5f62\u7c89\uff0c5\u4e2a\u5177\u8c61\u7c89", MainCanvas.font, 210);
								break;
							case 3:
								this.resultLines = ImageLoader.wrapText("\u5f00\u542f\u540e\u7eed\u5267\u60c5", MainCanvas.font, 210);
								break;
							default:
								break;
						}

						this.state = 3;
						break;
					// Result 4 means the send is still in progress, so the screen keeps waiting.
					case 4:
						break;
					default:
						// Any result other than 1 or 4, including failure, returns to confirmation
						// so the user can try again.
						this.state = 1;
						break;
				}
				break;
			case 3:
				switch(key) {
					case -7:
						// Item 3 returns to state 32 through setCurrentState, and the other items
						// assign the state directly. In both cases returnState is not used.
						switch(this.selected) {
							case 3:
								GameController.setCurrentState(32);
								break;
							default:
								GameController.currentState = 32;
								break;
						}
						break;
					case -6:
						// For items other than 3, the left key goes back to the menu state, which
						// draws the menu images loaded by mode 127.
						switch(this.selected) {
							case 3:
								break;
							default:
								this.state = 0;
								break;
						}
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}

	}
}
