/*
 * Scheduled after a riptide boost, it undoes that boost when it fires by decrementing the shared
 * riptideBoosts counter.
 */
package ixveza;

class RiptideCooldownTask implements Runnable {
   final RiptideListener owner;
   private final PlayerData data;

   RiptideCooldownTask(RiptideListener owner, PlayerData data) {
      this.owner = owner;
      this.data = data;
   }

   @Override
   public void run() {
      --this.data.riptideBoosts;
   }
}
