package com.jalvelio.common.brand;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

/**
 * The brand the client is shipped under: names shown to the user and addresses to reach the
 * vendor. Templates (reports, e-mails) read it as the variable "brand".
 */
public class BrandInformation {
    private final String brandId;
    private final String brandName;
    private final String brandLongName;
    private final String contactEmail;
    private final String replyToEmail;
    private final String homePage;

    /**
     * Jackson builds the object through this constructor; a property absent from the JSON arrives
     * as null.
     */
    @JsonCreator
    public BrandInformation(@JsonProperty("brandId") String brandId,
                            @JsonProperty("brandName") String brandName,
                            @JsonProperty("brandLongName") String brandLongName,
                            @JsonProperty("contactEmail") String contactEmail,
                            @JsonProperty("replyToEmail") String replyToEmail,
                            @JsonProperty("homePage") String homePage) {
        this.brandId = brandId;
        this.brandName = brandName;
        this.brandLongName = brandLongName;
        this.contactEmail = contactEmail;
        this.replyToEmail = replyToEmail;
        this.homePage = homePage;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    /**
     * @return the long name, else the short name when the brand has no long name.
     */
    public String getBrandLongName() {
        // An empty long name counts as missing too, so "" falls back to the short name.
        return Strings.isNullOrEmpty(brandLongName) ? brandName : brandLongName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getReplyToEmail() {
        return replyToEmail;
    }

    public String getHomePage() {
        return homePage;
    }

    /**
     * @return the reply-to address, else the contact address when the brand sets no reply-to.
     */
    public String getReplyToOrContactEmail() {
        // Null and empty reply-to both fall back; the contact address returned may itself be null.
        return Strings.isNullOrEmpty(replyToEmail) ? contactEmail : replyToEmail;
    }

    @Override
    public String toString() {
        // Only the id and the name are printed; this is the text logged when the brand is loaded.
        return "BrandInformation{brandId='" + brandId + "', brandName='" + brandName + "'}";
    }
}
