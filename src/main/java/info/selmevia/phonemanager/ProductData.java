package info.selmevia.phonemanager;

/**
 * Plain holder filled by callers; purchased starts false until set.
 */
public class ProductData
{
    String name;
    String price;
    String description;
    String iconUrl;
    String packageName;
    boolean purchased = false;
}
