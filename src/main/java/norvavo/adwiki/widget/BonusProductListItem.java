/*
 * Holds one redeemable product: id, name and stock count as strings and the point price as an int,
 * all fixed at construction since there are no setters.
 */
package norvavo.adwiki.widget;

public class BonusProductListItem {
    private String ProductId;
    private String ProductName;
    private String ProductCount;
    private int ProductPoint;

    public BonusProductListItem(String productId, String productName, String productCount, int ProductPoint){
        ProductId = productId;
        ProductName = productName;
        ProductCount = productCount;
        this.ProductPoint = ProductPoint;
    }

    public String getProductId(){
        return ProductId;
    }

    public String getProductName(){
        return ProductName;
    }

    public String getProductCount(){
        return ProductCount;
    }

    public int getProductPoint() {
        return ProductPoint;
    }
}
