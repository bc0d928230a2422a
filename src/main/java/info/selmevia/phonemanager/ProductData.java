/*
 * Plain holder for one product's name, description, SKU, type, price and purchased flag.
 */
package info.selmevia.phonemanager;

public class ProductData
{
    String name;
    String description;
    String sku;
    String type;
    String price;
    boolean purchased = false;
}
