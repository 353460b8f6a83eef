/*
 * Holds one exchanged product as received, with its point cost, serial number and creation time.
 */
package norvavo.adwiki.widget;

public class BonusExchangeListItem {
    private String name;
    private int point;
    private String serialno;
    private String createDate;

    public BonusExchangeListItem(String name, int point, String serialno, String createDate){
        this.name = name;
        this.point = point;
        this.serialno = serialno;
        this.createDate = createDate;
    }

    public String getName(){
        return name;
    }

    public String getSerialno(){
        return serialno;
    }

    /**
     * The raw creation string is passed through LegalDate.dateFormat on every call rather than
     * stored formatted.
     */
    public String getCreateDate(){
        return LegalDate.dateFormat(createDate);
    }

    public int getPoint(){
        return point;
    }

}
