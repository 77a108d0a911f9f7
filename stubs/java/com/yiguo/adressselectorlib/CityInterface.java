// Stand-in for the adressselectorlib library, which is not served: an item AddressSelector lists.
package com.yiguo.adressselectorlib;

public interface CityInterface {
    String getCityName();
}
