package com.garlavo.android.sporttv.bean.categorys;

import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.reflect.AutoFill;

/**
 * One page of a video category: its name and either its sub-categories or its programmes, with
 * paging (page numbers count from 1). Code "failedgeo" means the category is not offered in the
 * viewer's country.
 */
public class Categorys implements CommonParser.IXMLObject {

    private String code;
    private String name;
    private String pageNumber;
    private String totalPages;
    @AutoFill(key = "category", path = "categories")
    private Category[] categories;
    @AutoFill(key = "program", path = "programs")
    private Category[] program;

    /**
     * Null, not an empty array, when the page has no sub-categories.
     */
    public Category[] getCategories() {
        return categories != null && categories.length > 0 ? categories : null;
    }

    /**
     * Null, not an empty array, when the page has no programmes.
     */
    public Category[] getProgram() {
        return program != null && program.length > 0 ? program : null;
    }

    public String getName() {
        return name;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public String getTotalPages() {
        return totalPages;
    }

    public boolean isFailedGeo() {
        return "failedgeo".equalsIgnoreCase(code);
    }
}
