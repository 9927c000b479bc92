// Stand-in for the beldavex.rescreen UI framework (not available here): state only, no drawing.
package beldavex.rescreen.ui.widgets;

/**
 * An on/off switch. A click flips it and reports the change; setValue does not report.
 */
public class ToggleWidget extends AnimatedWidget {
    private boolean value;
    private Runnable onChange;

    public ToggleWidget(int x, int y, int width, int height, String label) {
        super(x, y, width, height, label);
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        value = !value;
        if (onChange != null) onChange.run();
    }
}
