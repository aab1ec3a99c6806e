package com.mobile.bizo.videolibrary;

/**
 * Unchecked, so callers need not declare it; every constructor only forwards its arguments to
 * RuntimeException.
 */
public class NotImplementedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Instantiates a new not implemented exception.
   */
  public NotImplementedException() {
  }

  /**
   * Instantiates a new not implemented exception.
   *
   * @param detailMessage the detail message
   * @param throwable     the throwable
   */
  public NotImplementedException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  /**
   * Instantiates a new not implemented exception.
   *
   * @param detailMessage the detail message
   */
  public NotImplementedException(String detailMessage) {
    super(detailMessage);
  }

  /**
   * Instantiates a new not implemented exception.
   *
   * @param throwable the throwable
   */
  public NotImplementedException(Throwable throwable) {
    super(throwable);
  }
}
