package com.dalnodor.webapi

/** An application that receives its WebAPI from the server before start is called. */
abstract class JProApplication extends javafx.application.Application {
  private var webAPI: WebAPI = null
  def setWebAPI(webAPI: WebAPI): Unit = this.webAPI = webAPI
  def getWebAPI(): WebAPI = webAPI
}
