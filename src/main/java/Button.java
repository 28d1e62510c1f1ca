/*
 * A text-field widget drawn as a bordered box whose text comes from an Indicator editor when group
 * is 0. paint draws the box in one of three looks (inactive, active, active and selected) and then
 * the shown text. paintContent places the editor's caret after that text and copies the editor's
 * text back through setText. onPointer forwards input to the editor while the button is selected.
 * setText keeps the raw string and derives the shown string and its pixel width, and getRawText
 * returns the raw string, passed through Codec.encode for style 65536.
 */
import javax.microedition.lcdui.Graphics;

public final class Button extends Widget {
	public int style;
	public int group;
	private int textWidth;
	private String primaryText;
	private String secondaryText;
	public boolean selected;
	private String displayText;
	private String rawText;
	/**
	 * Width of 'a' in the shared font, kept free at the right edge of the box; it is static, so
	 * every new Button rewrites it from the same font.
	 */
	private static int charWidth;
	/**
	 * Created only when group is 0; onPointer and isActive check group before they use it.
	 */
	private Indicator bar;
	public int width;

	public Button(final int x, final int y, final int height, final int style, final int width, final int group, final DeviceInfo deviceInfo) {
		super((byte)1, x, true, height);
		this.style = 0;
		this.group = group;
		this.width = width;
		this.selected = false;
		this.displayText = "";
		this.rawText = "";
		Button.charWidth = MainCanvas.font.charWidth('a');
		this.textWidth = 0;
		this.style = style;
		if (group == 0) {
			this.bar = new Indicator(style, width, deviceInfo);
		}
	}

	public final void setTexts(final String primaryText, final String secondaryText) {
		this.primaryText = primaryText;
		this.secondaryText = secondaryText;
	}

	@Override
	public final void paint(final Graphics g) {
		// drawY adds the shared scroll offset, so all widgets scroll together; paintContent reuses
		// drawX and drawY, so paint must run first for the caret to land on this frame's position.
		this.drawX = this.posX;
		this.drawY = this.posY + Widget.scrollY;
		if (this.mode == Mode.active) {
			if (this.selected) {
				g.setColor(16777215);
				g.fillRect(this.drawX, this.drawY, this.boxWidth, this.boxHeight);
				g.setColor(Widget.activeBorderColor);
				g.drawRect(this.drawX, this.drawY, this.boxWidth - 1, this.boxHeight - 1);
				g.setColor(167930);
				g.drawRect(this.drawX + 1, this.drawY + 1, this.boxWidth - 3, this.boxHeight - 3);
				g.setColor(Widget.activeTextColor);
			}
			else {
				g.setColor(Widget.activeFillColor);
				g.fillRect(this.drawX, this.drawY, this.boxWidth, this.boxHeight);
				g.setColor(Widget.activeBorderColor);
				g.drawRect(this.drawX, this.drawY, this.boxWidth - 1, this.boxHeight - 1);
				g.setColor(167930);
				g.drawRect(this.drawX + 1, this.drawY + 1, this.boxWidth - 3, this.boxHeight - 3);
				g.setColor(Widget.activeTextColor);
			}
		}
		else {
			g.setColor(Widget.fillColor);
			g.fillRect(this.drawX, this.drawY, this.boxWidth, this.boxHeight);
			g.setColor(Widget.borderColor);
			g.drawRect(this.drawX, this.drawY, this.boxWidth - 1, this.boxHeight - 1);
			g.setColor(Widget.textColor);
		}
		if (this.displayText.length() > 0) {
			// text wider than the box is right-aligned and clipped
			if (this.style != 65536 && MainCanvas.font.stringWidth(this.displayText) >= this.boxWidth - 6 - Button.charWidth) {
				g.setClip(this.drawX + 2, this.drawY, this.boxWidth - 4, this.boxHeight);
				// Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the x given is where the text
				// ends.
				g.drawString(this.displayText, this.drawX + this.boxWidth - 6 - Button.charWidth, this.drawY + 3, 24);
				g.setClip(0, 0, MainCanvas.maxWidth, MainCanvas.maxHeight);
			}
			else {
				// Anchor 20 is Graphics.TOP | Graphics.LEFT: the text starts 3 px inside the box.
				g.drawString(this.displayText, this.drawX + 3, this.drawY + 3, 20);
			}
		}
	}

	@Override
	public final void paintContent(final Graphics g) {
		this.bar.update();
		// Uses the same 6 px plus charWidth limit as paint, so the caret follows the text end
		// while the text fits and otherwise sits at the fixed right edge where right-aligned text
		// ends.
		if (MainCanvas.font.stringWidth(this.displayText) < this.boxWidth - 6 - Button.charWidth) {
			this.bar.placeCaret(g, this.drawX + this.textWidth + 3, this.drawY + 3, this.boxWidth);
		}
		else {
			this.bar.placeCaret(g, this.drawX + this.boxWidth - 6 - Button.charWidth, this.drawY + 3, this.boxWidth);
		}
		this.bar.paint(g);
		// When the editor reports state 1, its text goes through setText so the shown string and
		// its width are recomputed.
		if (this.bar.getState() == 1) {
			this.setText(this.bar.getText());
		}
	}

	@Override
	public final void onPointer(final int x, final int y) {
		if (this.group == 0 && this.selected) {
			this.bar.handleInput(x, y);
			this.setText(this.bar.getText());
		}
	}

	public final void setText(final String rawText) {
		this.rawText = rawText;
		// Other styles show the text unchanged; textWidth is kept for the caret position in
		// paintContent.
		if (this.style != 65536) {
			this.displayText = rawText;
			this.textWidth = MainCanvas.font.stringWidth(this.displayText);
		}
		else if (this.textWidth < this.boxWidth - 6 || rawText.length() < this.displayText.length()) {
			// style 65536 shows a masked placeholder instead of the text
			this.displayText = TextGen.mask(rawText.length());
			this.textWidth = MainCanvas.font.stringWidth(this.displayText);
		}
	}

	public final String getRawText() {
		if (this.style == 65536) {
			// getBytes uses the platform's default charset before encoding.
			return Codec.encode(this.rawText.getBytes());
		}
		return this.rawText;
	}

	@Override
	public final boolean isActive() {
		// Only group-0 buttons own an editor, so every other button reports inactive.
		if (this.group == 0) {
			return this.bar.isEditing();
		}
		return false;
	}

	public final String getPrimaryText() {
		return this.primaryText;
	}

	public final String getSecondaryText() {
		return this.secondaryText;
	}
}
