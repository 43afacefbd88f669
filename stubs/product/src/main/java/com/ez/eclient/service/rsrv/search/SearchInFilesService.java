// Stand-in for the product's search-in-files service interface.
package com.ez.eclient.service.rsrv.search;

public interface SearchInFilesService {
}
