package com.bellazo.app.tunnel;

public final class R {
  private R() {}
}
