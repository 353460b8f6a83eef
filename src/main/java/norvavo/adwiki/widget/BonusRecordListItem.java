/*
 * Holds one bonus-point history entry. The points stay as text, which BonusRecordAdapter shows raw
 * and parses to choose an icon, and the date goes through LegalDate.dateFormat on each read.
 */
package norvavo.adwiki.widget;

public class BonusRecordListItem {

    private String bonusSubject;
    private String bonusPoint;
    private String createDate;

    public BonusRecordListItem(String bonusSubject, String bonusPoint, String createDate){
        this.bonusSubject = bonusSubject;
        this.bonusPoint = bonusPoint;
        this.createDate = createDate;
    }

    public String getBonusSubject(){
        return bonusSubject;
    }

    public String getBonusPoint(){
        return bonusPoint;
    }

    public String getCreateDate(){
        return LegalDate.dateFormat(createDate);
    }

}
