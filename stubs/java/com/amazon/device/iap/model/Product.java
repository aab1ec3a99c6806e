// Stand-in for the Amazon Appstore IAP SDK: com.amazon.device.iap.model.Product (the stand-in gives none).
package com.amazon.device.iap.model;

public abstract class Product {
}
