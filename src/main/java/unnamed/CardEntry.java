package unnamed;

/**
 * One of the cards whose details and picture ChaoticCanvas keeps downloaded: index is its slot in
 * the cache, listIndex the entry of the user's card list it shows (-1 for none).
 */
final class CardEntry {

    public int index;
    public int listIndex;
    public int airFlag;
    public int waterFlag;
    public int earthFlag;
    public int fireFlag;
    public String serverId;
    public String title;
    public String code;
    public String kind;
    public String text;
    public String rarity;
    public String subtitle;
    public String courage;
    public String power;
    public String wisdom;
    public String speed;
    public String flavor1;
    public String flavor2;

    public CardEntry(ChaoticCanvas canvas, int index) {
        this.index = index;
    }
}
