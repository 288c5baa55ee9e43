/** One row of a menu: text ids for label, value and description, plus flags, action and param. */
public final class MenuItem {
    public int label;
    public int value;
    public int flags;
    public int action;
    public int param;
    public int description;

    public final void set(final int label, final int value, final int flags, final int action, final int param, final int description) {
        this.label = label;
        this.value = value;
        this.flags = flags;
        this.action = action;
        this.param = param;
        this.description = description;
    }

    public final void set(final int label, final int value, final int flags) {
        // The short form has no action, param 0 and the blank description.
        this.set(label, value, flags, 0, 0, MenuScreen.blankId);
    }

    /**
     * description is an id in the form made by Text.id. It is appended, so the caller clears the
     * text first if needed.
     */
    public final void getDescription(final Text text) {
        Text.appendById(this.description, text);
    }
}
