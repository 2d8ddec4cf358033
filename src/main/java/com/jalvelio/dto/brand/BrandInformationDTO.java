/*
 * Carries a brand's identity, contact addresses and home page as six strings that Jackson fills
 * through the annotated constructor. Values are stored exactly as given with no checks, so any of
 * them may be null, and the class has getters but no setters. Equality and hashing use Guava's
 * null-safe Objects helpers over all six fields, and toString quotes each value.
 */
package com.jalvelio.dto.brand;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class BrandInformationDTO {
  private String brandId;
  private String brandName;
  private String brandLongName;
  private String contactEmail;
  private String replyToEmail;
  private String homePage;

  @JsonCreator
  public BrandInformationDTO(
      @JsonProperty("brandId") String brandId,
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

  public String getBrandLongName() {
    return brandLongName;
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing with getClass() means only exact BrandInformationDTO instances can match, unlike
    // the instanceof check used in the backup metadata class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BrandInformationDTO that = (BrandInformationDTO) o;
    // Objects here is Guava's com.google.common.base.Objects, whose equal treats two nulls as
    // equal, so two DTOs that both lack, say, a home page can still match.
    return Objects.equal(brandId, that.brandId) &&
        Objects.equal(brandName, that.brandName) &&
        Objects.equal(brandLongName, that.brandLongName) &&
        Objects.equal(contactEmail, that.contactEmail) &&
        Objects.equal(replyToEmail, that.replyToEmail) &&
        Objects.equal(homePage, that.homePage);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(brandId, brandName, brandLongName, contactEmail, replyToEmail, homePage);
  }

  @Override
  public String toString() {
    // A null field prints as 'null' inside quotes, which looks the same as the literal string
    // "null".
    return "BrandInformationDTO{" +
        "brandId='" + brandId + '\'' +
        ", brandName='" + brandName + '\'' +
        ", brandLongName='" + brandLongName + '\'' +
        ", contactEmail='" + contactEmail + '\'' +
        ", replyToEmail='" + replyToEmail + '\'' +
        ", homePage='" + homePage + '\'' +
        '}';
  }
}
