/*
 * Sends one SMS for the owner form's current purchase on its own thread, then updates the form.
 * The short code depends on whether that record's second value is 0. When the value reaches the
 * owner's purchaseStep, the record is marked bought, saved, and the form shows success in state 4;
 * otherwise it shows sent or failed in state 3.
 */
package unnamed;

final class SmsSendThread extends Thread {
    private final SmsPromoForm owner;

    SmsSendThread(SmsPromoForm owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        new StringBuffer();

        // 发送短信
        if (SmsPromoForm.purchaseRecords[this.owner.currentIndex][1] == 0) {
            // messageSent is cleared before each send and read afterwards to pick the sent or
            // failed text.
            this.owner.messageSent = false;
            SmsPromoForm.sendSms(this.owner, SmsPromoForm.orderShortCode, "030#dat");
        } else {
            this.owner.messageSent = false;
            SmsPromoForm.sendSms(this.owner, SmsPromoForm.confirmShortCode, "030#dat");
        }

        // 检查支付状态
        if (SmsPromoForm.purchaseRecords[this.owner.currentIndex][1] >= this.owner.purchaseStep) {
            SmsPromoForm.purchaseRecords[this.owner.currentIndex][0] = 1;
            SmsPromoForm.purchaseRecords[this.owner.currentIndex][1] = 0;
            SmsPromoForm.saveRecords();
            this.owner.lastSendTime = System.currentTimeMillis();
            this.owner.deleteAll();
            this.owner.append("\n\n\n\n\n\n付费成功！");
            this.owner.addCommand(this.owner.exitCommand);
            this.owner.state = 4;
        } else {
            if (this.owner.messageSent) {
                SmsPromoForm.showMessageOn(this.owner, "\n\n\n\n\n短信已发送");
            } else {
                SmsPromoForm.showMessageOn(this.owner, "\n\n\n\n\n短信发送失败");
            }

            this.owner.addCommand(this.owner.exitCommand);
            this.owner.state = 3;
        }
    }
}
