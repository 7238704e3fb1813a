package com.galvivo.pin.services;

import kotlin.jvm.functions.Function0;

// Runs a Kotlin function as a Runnable.
final class InvokeRunnable implements Runnable {
   private final Function0 block;

   InvokeRunnable(Function0 block) {
      this.block = block;
   }

   @Override
   public final void run() {
      // The block's return value is discarded; a null block fails here.
      this.block.invoke();
   }
}
