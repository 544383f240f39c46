package com.fenvabex.applink;

/**
 * A message to the game: its action code, a status (0 is success) and its data.
 */
public class BaseData<T> {
    private int action;
    private int status;
    private T data;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
