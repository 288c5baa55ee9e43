/**
 * Names and texts (bank 2) of an inventory slot (kind 0) or a weapon (kind 1). Items with an
 * effect that the detail page spells out are of kind 6.
 */
public final class ItemInfo {
    public short category;
    public short kind;
    public short index;
    public short nameId;
    public short titleId;
    public short descId;

    public static final ItemInfo get(final int category, final int kind, final int index) {
        final ItemInfo info = new ItemInfo();
        info.category = (short)category;
        // Only inventory items with a row in ItemData.effects become kind 6; weapons keep kind 1.
        info.kind = (short)(kind == 0 && ItemData.effect(index) >= 0 ? 6 : kind);
        info.index = (short)index;
        // Bank 2: items 0-27 with descriptions 30-57, weapons 60-76 with descriptions 80-96.
        info.nameId = (short)(kind == 1 ? 60 + index : index);
        info.titleId = info.nameId;
        // Weapon 3 gets name 63 and description 83; item 4 gets name 4 and description 34.
        info.descId = (short)(info.nameId + (kind == 1 ? 20 : 30));
        return info;
    }
}
