/*
 * Supplies the Swing look values (colours, fonts, row heights, insets and widget sizes) as a
 * Spring component. Every font is built by the private FontBuilder from the look-and-feel's
 * "Label.font", with a point offset and a style, and is derived afresh on each call, so fonts
 * follow the current UIManager defaults. Nested style holders group the values for the wizard,
 * progress bars and wizard step nodes. ProgressBarStyle is adjusted by returning changed copies
 * rather than by mutation. The shared TRANSPARENT instance is what marks a node background as
 * transparent.
 */
package com.jalvelio.ui.model;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.UIManager;

import org.springframework.stereotype.Component;

@Component
public class UiStyles {

	/**
	 * A single shared instance, because isBackgroundTransparent compares by reference: only this
	 * exact object counts as transparent, and a separately created new Color(0, 0, 0, 0) would
	 * not.
	 */
	private static final Color TRANSPARENT = new Color(0, 0, 0, 0);

	/**
	 * Static and package-private so that the static nested WizardStyle can reach it without a
	 * UiStyles instance; the instance getters below delegate to it.
	 */
	static Color getSuccessForeground() {
		return Color.decode("#789318");
	}

	public Color getWarningForeground() {
		return Color.decode("#e56700");
	}
	
	public Color getErrorForeground () {
		return Color.RED;
	}

	public Font getWarningFont() {
		return labelFont()
				.style(Font.BOLD)
				.build();
	}

    public Font getErrorFont() {
        return labelFont()
                .style(Font.BOLD)
                .build();
    }

	public Color getOptionsValueForeground() {
		return Color.decode("#cc2128");
	}

	public Color getOptionsDialogTaskSuccessForeground() {
		return getSuccessForeground();
	}

	public Color getPasswordViewSuccessForeground() {
		return getSuccessForeground();
	}

	public Color getPasswordViewFailureForeground() {
		return getWarningForeground();
	}

	public Color getHyperLinkColour() {
		return Color.decode("#085394");
	}

	public Color getTabTopPanelColour() {
		return new Color(0x66, 0x66, 0x66);
	}

	public int getTableRowHeight() {
		return 20;
	}
	
	public int getTreeRowHeight() {
		return 20;
	}
	
	/**
	 * The size passed to the builder is an offset from the label font, not an absolute size: with
	 * a 12pt label font this gives 14pt, and the following getters give 13, 12 and 11pt.
	 */
	public Font getProgressLargestFont() {
		return labelFont()
				.size(2)
				.build();
	}
	
	public Font getProgressLargerFont() {
		return labelFont()
				.size(1)
				.build();
	}

	public Font getProgressNormalFont() {
		return labelFont()
				.size(0)
				.build();
	}
	
	public Font getProgressSmallerFont() {
		return labelFont()
				.size(-1)
				.build();
	}
	
	/**
	 * Returns a new builder each time, so chained settings are never shared between callers.
	 */
	private static FontBuilder labelFont() {
		return new FontBuilder();
	}

	public Font getBoldFont() {
		return labelFont()
				.style(Font.BOLD)
				.build();
	}
	
	/**
	 * A new WizardStyle on every call; the instance holds only constants, so callers may keep or
	 * discard it freely.
	 */
	public WizardStyle getWizard() {
		return new WizardStyle();
	}

	public int getOptionsCheckboxInset() {
		return 21;
	}
	
	public int getOptionsLevelInset() {
		return 10;
	}
	
	public int getModeInset() {
		return 5;
	}

	public Font getModeFont() {
		return labelFont()
				.size(-2)
				.build();
	}

    public Font getTabsFont(){
        return labelFont()
            .build();         
    }

    public Font getToolbarButtonFont(){
        return labelFont()
            .size(-2)
            .build();         
    }

	public Font getOptionsPageTitleFont() {
		return labelFont()
				.size(4)
				.style(Font.BOLD)
				.build();
	}

	public Font getFilesHeadingFont() {
		return labelFont()
				.size(3)
				.style(Font.BOLD)
				.build();
	}
	
	public Font getPasswordViewFont() {
		return labelFont()
				.style(Font.BOLD)
				.build();
    }

	/**
	 * Starts from the default style (white selection text, normal font, centred) and replaces
	 * fields one at a time; each step returns a new copy.
	 */
	public ProgressBarStyle getCenterTextProgress() {
		return new ProgressBarStyle()
				.selectionForeground(Color.BLACK)
				.font(getProgressNormalFont())
				.align(ProgressBarStyle.Alignment.CENTER);
	}

	
	public ProgressBarStyle getLeftTextProgress() {
		return new ProgressBarStyle()
				.selectionForeground(Color.BLACK)
				.font(getProgressNormalFont())		
				.align(ProgressBarStyle.Alignment.LEFT);
	}

	/**
	 * Fixes the button at 30x25 and draws no content background; the model listener puts a 2px
	 * gray border on the button while the pointer is over it and removes the border otherwise.
	 * Each call adds another listener, so style a given button only once.
	 */
	public void styleIconPanelButtons(JButton button) {
		button.setPreferredSize(new Dimension(30,25));
		button.setMaximumSize(new Dimension(30,25));
		button.setContentAreaFilled(false);
		button.getModel().addChangeListener(e -> {
			ButtonModel model = (ButtonModel) e.getSource();
			if (model.isRollover()) {
				button.setBorder(BorderFactory.createLineBorder(Color.gray, 2));
			} else {
				button.setBorder(null);
			}
		});
	}

	/**
	 * Collects a style and a size offset, then derives the final font from the look-and-feel label
	 * font in build.
	 */
	private static final class FontBuilder {

		private int style = Font.PLAIN;
		/**
		 * The offset in points added to the base label size; 0 keeps the base size.
		 */
		private float size = 0f;

		public FontBuilder style(int style) {
			this.style = style;
			return this;
		}

		public FontBuilder size(float size) {
			this.size = size;
			return this;
		}

		public Font build() {
			// Looked up at build time rather than cached, so a look-and-feel change affects fonts
			// built afterwards; the current look-and-feel must define "Label.font".
			Font font = UIManager.getFont("Label.font");
			// For example, size(4) with style BOLD on a 12pt label font derives a 16pt bold font.
			return font.deriveFont(style, font.getSize() + size);
		}
	}

	/**
	 * Fixed wizard dimensions, page header and description bands, and fonts; its constructor is
	 * package-private, so instances come from getWizard.
	 */
	public static class WizardStyle {

		private final int minimumWidth = 630;
		private final int minimumHeight = 550;

		private final int width = 630;
		private final int height = 580;

		private final int pageTitleHeight = 30;
		private final Color pageTitleBackground = Color.decode("#444444");

		private final int pageDescriptionHeight = 50;
		private final Color pageDescriptionBackground = Color.decode("#FFFFFF");

		/**
		 * One WizardProgressStyle per WizardStyle; getProgress returns the same object each time.
		 */
		private final WizardProgressStyle progress = new WizardProgressStyle();

		/**
		 * A private, plain UiStyles instance, separate from the Spring bean, used only to read the
		 * warning colour.
		 */
		private final UiStyles uiStyles = new UiStyles();

		WizardStyle() {
		}

		public int getMinimumWidth() {
			return minimumWidth;
		}

		public int getMinimumHeight() {
			return minimumHeight;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getPageTitleHeight() {
			return pageTitleHeight;
		}

		public Color getPageTitleBackground() {
			return pageTitleBackground;
		}

		public int getPageDescriptionHeight() {
			return pageDescriptionHeight;
		}

		public Color getPageDescriptionBackground() {
			return pageDescriptionBackground;
		}

		public WizardProgressStyle getProgress() {
			return progress;
		}
		
		public Font getTitleFont() {
			return UiStyles.labelFont()
					.size(4)
					.build();
		}

		public Font getHeadingFont() {
			return UiStyles.labelFont()
					.size(4)
					.build();
		}

		public Font getResultHeadingFont() {
			return UiStyles.labelFont()
					.size(1)
					.style(Font.BOLD)
					.build();
		}
		
		public Color getSuccessForeground(){
			return UiStyles.getSuccessForeground();
		}
		
		public Color getWarningForeground(){
			return uiStyles.getWarningForeground();
		}

		/**
		 * The unmodified default: white selection foreground, label-size font, centred text.
		 */
		public ProgressBarStyle getProgressBarStyle() {
			return new ProgressBarStyle();
		}
	}
	
	/**
	 * An immutable progress bar look; the package-private copy methods at the end each return a
	 * new instance with one field changed.
	 */
	public static class ProgressBarStyle {
		
		public enum Alignment {
			LEFT,
			CENTER,
		};
		
		private final Color selectionForeground;
		private final Font font;
		private final Alignment alignment;

		/**
		 * Defaults to white selection text, the label font at its base size, and centred
		 * alignment.
		 */
		public ProgressBarStyle(){
			this(Color.WHITE, UiStyles.labelFont().size(0).build(), Alignment.CENTER);
		}
		
		private ProgressBarStyle(Color selectionForeground, Font font, Alignment alignment){
			this.selectionForeground= selectionForeground;
			this.font = font;
			this.alignment = alignment;
		}
		
		/**
		 * The minimum height and the three colours below are constants and do not vary between
		 * instances.
		 */
		public int getMinimumHeight() {
			return 20;
		}

		public Color getForeground() {
			return Color.LIGHT_GRAY;
		}

		public Color getSelectionForeground() {
			return selectionForeground;
		}

		public Color getSelectionBackground() {
			return Color.BLACK;
		}
		
		public Font getFont() {
			return font;
		}
		
		public Alignment getAlignment () {
			return alignment;
		}

		/**
		 * Returns a copy and leaves this instance unchanged; the caller must use the returned
		 * value.
		 */
		ProgressBarStyle selectionForeground(Color color) {
			return new ProgressBarStyle(color, font, alignment);
		}

		ProgressBarStyle font(Font font) {
			return new ProgressBarStyle(selectionForeground, font, alignment);
		}

		ProgressBarStyle align(Alignment alignment) {
			return new ProgressBarStyle(selectionForeground, font, alignment);
		}		
	}	

	/**
	 * Geometry of the wizard step indicator: 30x30 circles, a 2.0 stroke and a gap of 50 between
	 * steps.
	 */
	public static class WizardProgressStyle {

		private final int circleWidth = 30;
		private final int circleHeight = 30;
		private final float circleStroke = 2.0f;
		private final int gap = 50;

		WizardProgressStyle() {
		}

		public int getCircleWidth() {
			return circleWidth;
		}

		public int getCircleHeight() {
			return circleHeight;
		}

		public float getCircleStroke() {
			return circleStroke;
		}

		public int getGap() {
			return gap;
		}

		/**
		 * A new node style on each call; its background is the shared TRANSPARENT, so
		 * isBackgroundTransparent returns true for it.
		 */
		public WizardNodeStyle getTodo() {
			return new WizardNodeStyle(TRANSPARENT, Color.decode("#777777"), Color.decode("#777777"), 18f);
		}

		public WizardNodeStyle getActive() {
			return new WizardNodeStyle(TRANSPARENT, Color.decode("#cc2128"), Color.decode("#cc2128"), 18f);
		}

		public WizardNodeStyle getDone() {
			return new WizardNodeStyle(TRANSPARENT, Color.decode("#cc2128"), Color.decode("#cc2128"), 18f);
		}
	}
	
	/**
	 * An immutable set of colours and text size for one wizard step node.
	 */
	public static class WizardNodeStyle {

		private final Color background;
		private final Color foreground;
		private final Color textColor;
		private final float textSize;

		WizardNodeStyle(Color background, Color foreground, Color textColor, float textSize) {
			this.background = background;
			this.foreground = foreground;
			this.textColor = textColor;
			this.textSize = textSize;
		}

		public Color getBackground() {
			return background;
		}

		public boolean isBackgroundTransparent() {
			// Identity comparison on purpose: only the shared TRANSPARENT instance matches, not a
			// value-equal colour.
			return background == TRANSPARENT;
		}

		public Color getForeground() {
			return foreground;
		}

		public Color getTextColor() {
			return textColor;
		}

		public float getTextSize() {
			return textSize;
		}
	}
	
}
