// Stand-in for the product's Wazi proxy service interface.
package com.ez.eclient.service.configuration.waziproxy;

public interface IWaziProxyService {
}
